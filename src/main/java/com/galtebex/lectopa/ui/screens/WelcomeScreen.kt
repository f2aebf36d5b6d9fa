/*
 * First screen of an unpaired phone: the app's title, subtitle and the three setup steps, with a
 * get-started button that opens activation.
 */
package com.galtebex.lectopa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.galtebex.lectopa.R
import com.galtebex.lectopa.ui.Routes

/**
 * Stateless apart from navigation: every text comes from string resources, so it follows the
 * device locale, and the only action is the get-started button.
 */
@Composable
fun WelcomeScreen(nav: NavHostController) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Headline and subtitle sit 8 dp apart, with 24 dp before and after the steps.
        Text(stringResource(R.string.welcome_title), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.welcome_subtitle), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(24.dp))
        // The three steps are shown in list order, each with 4 dp above and below.
        for (step in listOf(R.string.welcome_step1, R.string.welcome_step2, R.string.welcome_step3)) {
            Text(stringResource(step), Modifier.padding(vertical = 4.dp))
        }
        Spacer(Modifier.height(24.dp))
        // content is the shared lambda from WelcomeButtonContent rather than an inline block, so
        // every recomposition passes the same instance; navigating pushes ACTIVATION on top of
        // this screen, keeping it on the back stack.
        Button(
            onClick = { nav.navigate(Routes.ACTIVATION) },
            content = WelcomeButtonContent.getStartedLabel
        )
    }
}
