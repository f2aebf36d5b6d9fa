/*
 * Keeps one reusable button-content lambda that shows the localized get-started label inside a
 * RowScope, created once so recompositions reuse the same instance.
 */
package com.galtebex.lectopa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galtebex.lectopa.R

// Shared button-content lambda used by WelcomeScreen.
object WelcomeButtonContent {
    /**
     * A plain composable lambda: it captures nothing, so this one instance serves every
     * composition; it only reads a string resource when it runs.
     */
    internal var getStartedLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.welcome_get_started)
        )
    }
}
