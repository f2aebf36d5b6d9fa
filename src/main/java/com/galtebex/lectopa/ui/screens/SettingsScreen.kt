/*
 * Draws the settings screen as one padded column with connection, scanning and about sections. The
 * connection section depends on PanaposMode.isActive(): one branch unpairs Panapos mode, the other
 * disconnects the bridge and clears the saved pairing. Both branches then go to the pairing route.
 * Sound and vibration switches start from BridgePrefs and write each change back to it. The enter
 * and tab switches keep their values only in remembered state. Every switch row is drawn by
 * SettingsRow.
 */
package com.galtebex.lectopa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.galtebex.lectopa.BuildConfig
import com.galtebex.lectopa.R
import com.galtebex.lectopa.panapos.PanaposMode
import com.galtebex.lectopa.sync.BridgeConnection
import com.galtebex.lectopa.sync.BridgePrefs
import com.galtebex.lectopa.ui.Routes

@Composable
fun SettingsScreen(nav: NavHostController) {
    // remember reads BridgePrefs only on first composition, so a later change to the pref made
    // elsewhere is not shown. Each callback below sets this state along with the pref so that the
    // switch redraws.
    val scanSoundState = remember { mutableStateOf(BridgePrefs.scanSound) }
    val scanVibrationState = remember { mutableStateOf(BridgePrefs.scanVibration) }
    // Nothing in this file writes these two values anywhere else, so they go back to their
    // defaults whenever the screen leaves composition and is composed again.
    val appendEnterState = remember { mutableStateOf(true) } // default ON
    val appendTabState = remember { mutableStateOf(false) }  // default OFF

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
    Text(stringResource(id = R.string.settings_title), style = MaterialTheme.typography.headlineSmall)

    Spacer(Modifier.height(16.dp))

    Text(stringResource(id = R.string.settings_section_connection), style = MaterialTheme.typography.titleMedium)
    // Only one branch is shown, chosen when the screen is composed. Another composition is needed
    // before the UI switches branches.
    if (PanaposMode.isActive()) {
        // Panapos virtual mode
        Text(text = stringResource(id = R.string.settings_panapos_target, PanaposMode.targetLabel ?: "?"))
        // popUpTo(Routes.SCAN) with inclusive removes the scan destination and everything above
        // it, this screen included. Pressing back on the pairing screen then cannot reach either
        // one.
        TextButton(
            onClick = {
                PanaposMode.unpair()
                nav.navigate(Routes.PAIRING) { popUpTo(Routes.SCAN) { inclusive = true } }
            }
        ) { Text(stringResource(id = R.string.settings_panapos_disconnect)) }
    } else {
        TextButton(
            onClick = { /* no-op placeholder */ }
        ) { Text(stringResource(id = R.string.settings_change_pc)) }
        // The live connection is closed with reason "unpair" and the stored pairing is cleared
        // before navigating. The back stack is trimmed the same way as in the Panapos branch.
        TextButton(
            onClick = {
                // Unpair and disconnect
                BridgeConnection.disconnect("unpair")
                BridgePrefs.clearPairing()
                nav.navigate(Routes.PAIRING) { popUpTo(Routes.SCAN) { inclusive = true } }
            }
        ) { Text(stringResource(id = R.string.settings_unpair)) }
    }

    Divider(modifier = Modifier.padding(vertical = 12.dp))

    Text(stringResource(id = R.string.settings_section_scanning), style = MaterialTheme.typography.titleMedium)
    // The label comes from a string resource, and the switch row gets the current state value.
    SettingsRow(
        label = stringResource(id = R.string.settings_scan_sound),
        checked = scanSoundState.value,
        onCheckedChange = { scanSoundState.value = it; BridgePrefs.scanSound = it }
    )
    SettingsRow(
        label = stringResource(id = R.string.settings_scan_vibration),
        checked = scanVibrationState.value,
        onCheckedChange = { scanVibrationState.value = it; BridgePrefs.scanVibration = it }
    )
    // This callback sets only local state and does not touch BridgePrefs.
    SettingsRow(
        label = stringResource(id = R.string.settings_append_enter),
        checked = appendEnterState.value,
        onCheckedChange = { appendEnterState.value = it }
    )
    SettingsRow(
        label = stringResource(id = R.string.settings_append_tab),
        checked = appendTabState.value,
        onCheckedChange = { appendTabState.value = it }
    )

    Divider(modifier = Modifier.padding(vertical = 12.dp))

    Text(stringResource(id = R.string.settings_section_about), style = MaterialTheme.typography.titleMedium)
    // The localized label is joined to BuildConfig.VERSION_NAME with ": " between them, giving a
    // line such as "<label>: <version name>".
    Text(text = stringResource(id = R.string.settings_app_version) + ": ${BuildConfig.VERSION_NAME}")
    TextButton(onClick = { /* placeholder */ }) { Text(stringResource(id = R.string.settings_licenses)) }
    }
}

/**
 * Shows a label and a Switch in one vertically centered row. The caller owns the checked value, so
 * the switch changes only when onCheckedChange updates the state that is passed back in.
 */
@Composable
private fun SettingsRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) gives the label all the width the Switch does not need, which pushes the
        // Switch to the row's end.
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
