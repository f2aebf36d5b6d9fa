/*
 * Holds four reusable button-content lambdas, each placing one localized label in a RowScope, so
 * callers can pass the same instances on every recomposition instead of building new ones. None
 * captures outside values, which is why each is created once with tracking off.
 */
package com.galtebex.lectopa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.galtebex.lectopa.R

// Shared button-content lambdas used by SettingsScreen.
@Suppress("UNCHECKED_CAST")
object SettingsButtonContent {
    /**
     * Shows the unpair label; key 413855039 identifies this lambda's group in the composition.
     */
    internal var unpairLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 413855039,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(
                text = stringResource(R.string.settings_unpair)
            )
        }
    ) as @Composable RowScope.() -> Unit

    internal var bridgeNameLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1785690730,
        tracked = false,
        block = @Composable fun RowScope.() {
            // stringResource reads the text through the current composition, so it follows the
            // device locale when composed.
            Text(
                text = stringResource(R.string.settings_bridge_name)
            )
        }
    ) as @Composable RowScope.() -> Unit

    /**
     * Same unpair text as unpairLabel but a separate instance with its own key, so their groups
     * stay distinct.
     */
    internal var secondUnpairLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 194095039,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(
                text = stringResource(R.string.settings_unpair)
            )
        }
    ) as @Composable RowScope.() -> Unit

    /**
     * Check-update label, built the same way.
     */
    internal var checkUpdateLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 177831354,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(
                text = stringResource(R.string.settings_check_update)
            )
        }
    ) as @Composable RowScope.() -> Unit
}
