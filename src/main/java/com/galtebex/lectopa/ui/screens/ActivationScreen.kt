/*
 * Renders an activation form that normalises the typed code on every keystroke, flags it when
 * non-blank and invalid, and submits it to the view model's activate only when it is valid and no
 * request is loading. The view model's state flow drives the status line below the field, and once
 * the state becomes Success it triggers navigation to pairing. The trial and buy buttons open a
 * language-specific web page outside the app.
 */
package com.galtebex.lectopa.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.galtebex.lectopa.R
import com.galtebex.lectopa.license.ActivationCodeValidator
import com.galtebex.lectopa.ui.Routes
import com.galtebex.lectopa.ui.viewmodel.ActivationUiState
import com.galtebex.lectopa.ui.viewmodel.ActivationViewModel
import kotlinx.coroutines.launch

@Composable
fun ActivationScreen(
    nav: NavHostController,
    vm: ActivationViewModel = viewModel()
) {
    val context = LocalContext.current
    val state by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }

    // Keyed on state, so the effect restarts only when a new state arrives; navigating here rather
    // than in the composable body avoids calling navigate again on every recomposition.
    LaunchedEffect(state) {
        if (state is ActivationUiState.Success) {
            nav.navigate(Routes.PAIRING) {
                // inclusive = true pops welcome itself along with every entry above it, so Back
                // from pairing cannot return to those screens.
                popUpTo(Routes.WELCOME) { inclusive = true }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(text = stringResource(R.string.activate_title), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = input,
            onValueChange = { input = ActivationCodeValidator.normalise(it) },
            label = { Text(stringResource(R.string.activate_placeholder)) },
            isError = input.isNotBlank() && !ActivationCodeValidator.isValid(input),
            singleLine = true
        )
        Spacer(Modifier.height(16.dp))

        when (val s = state) {
            ActivationUiState.Idle -> Unit
            ActivationUiState.Loading -> CircularProgressIndicator()
            is ActivationUiState.Success -> Text(stringResource(R.string.activate_success))
            is ActivationUiState.Error -> Text(s.message, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(16.dp))

        // Disabling the button while Loading keeps a second activate call from starting while one
        // is running.
        val canSubmit = ActivationCodeValidator.isValid(input) && state !is ActivationUiState.Loading
        // The coroutine belongs to this composition's scope, so it is cancelled if the screen
        // leaves composition.
        Button(onClick = { scope.launch { vm.activate(context, input) } }, enabled = canSubmit) {
            Text(stringResource(R.string.btn_activate))
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = { openLanding(context, "trial") }) { Text(stringResource(R.string.activate_try_free)) }
        TextButton(onClick = { openLanding(context, "buy") }) { Text(stringResource(R.string.activate_buy_now)) }
    }
}

// Picks the landing page language: zh, en, otherwise es.
private fun openLanding(context: Context, page: String) {
    // Only the first locale in the device list is checked.
    val lang = context.resources.configuration.locales[0].language
    val locale = when (lang) { "zh" -> "zh"; "en" -> "en"; else -> "es" }
    val url = "https://landing.example/$locale/$page.html"
    // runCatching swallows a failed start, such as ActivityNotFoundException when no app handles
    // the link, so the tap does nothing instead of crashing.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
