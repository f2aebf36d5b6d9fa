/*
 * Runs the device-pairing screen: it asks for camera permission, then shows a live camera preview
 * whose frames feed a ScannerEngine. Each detection from the engine goes through
 * QrPairingReader.parse, and the result is passed to PairingViewModel. The view model's state
 * drives the status text and the error dialog. When the state becomes Paired or PairedPanapos, the
 * screen navigates to "scan" and leaves the back stack. The camera handle and engine are released
 * when the permission branch leaves composition.
 */
package com.galtebex.lectopa.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.galtebex.lectopa.R
import com.galtebex.lectopa.scanner.CameraController
import com.galtebex.lectopa.scanner.CameraHandle
import com.galtebex.lectopa.scanner.QrPairingReader
import com.galtebex.lectopa.scanner.ScannerEngine
import com.galtebex.lectopa.ui.Routes
import com.galtebex.lectopa.ui.viewmodel.PairingUiState
import com.galtebex.lectopa.ui.viewmodel.PairingViewModel
import kotlinx.coroutines.launch

@Composable
fun PairingScreen(nav: NavHostController, vm: PairingViewModel = viewModel()) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val state by vm.state.collectAsState()
    // The permission is checked once, when this state is first remembered, so an already-granted
    // camera skips the prompt entirely. Later changes arrive only through the launcher callback,
    // which flips the branch below and recomposes the screen.
    val hasCamera = remember { mutableStateOf(
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    )}
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasCamera.value = granted }

    // Keyed on Unit, this runs once per entry into composition, so the automatic prompt appears at
    // most once. Any further requests come from the Grant button.
    LaunchedEffect(Unit) {
        if (!hasCamera.value) permLauncher.launch(Manifest.permission.CAMERA)
    }

    // When paired, navigate to scan.
    LaunchedEffect(state) {
        // The effect is keyed on state, so this check reruns on every state change. The inclusive
        // popUpTo removes "pairing" from the back stack, so pressing back from scan does not
        // return here.
        if (state is PairingUiState.Paired || state is PairingUiState.PairedPanapos) {
            nav.navigate(Routes.SCAN) { popUpTo(Routes.PAIRING) { inclusive = true } }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.pair_title), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.pair_instructions), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        if (!hasCamera.value) {
            Text(stringResource(R.string.err_camera_denied))
            Spacer(Modifier.height(8.dp))
            Button(onClick = { permLauncher.launch(Manifest.permission.CAMERA) }) { Text("Grant") }
        } else {
            // Both values are remembered only inside the granted branch. They are created the
            // first time the camera becomes usable and survive recomposition until the branch is
            // disposed.
            val engine = remember { ScannerEngine() }
            val handle = remember { mutableStateOf<CameraHandle?>(null) }

            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { context ->
                        val view = PreviewView(context)
                        scope.launch {
                            // The factory runs once, when the PreviewView is created. The handle
                            // is filled in asynchronously so that onDispose can shut the camera
                            // down later.
                            handle.value = CameraController.start(context, owner, view, engine)
                        }
                        view
                    }
                )
                // Idle and Scanning share one message. The paired states show an empty string
                // because the navigation effect is already moving away from this screen.
                val msg = when (state) {
                    PairingUiState.Idle, PairingUiState.Scanning -> stringResource(R.string.pair_scanning)
                    PairingUiState.Connecting -> stringResource(R.string.pair_connecting)
                    PairingUiState.Expired -> stringResource(R.string.pair_qr_expired)
                    is PairingUiState.Error -> stringResource(R.string.pair_failed)
                    is PairingUiState.Paired, is PairingUiState.PairedPanapos -> ""
                }
                Text(
                    msg,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            }

            // Keyed on engine, the collector starts once per engine instance. Teardown runs in a
            // set order: stop collecting, shut the camera down, then close the engine.
            DisposableEffect(engine) {
                val job = scope.launch {
                    engine.detections.collect { bc ->
                        when (val r = QrPairingReader.parse(bc)) {
                            is QrPairingReader.Result.Ok -> vm.onPairingPayload(r.payload)
                            is QrPairingReader.Result.Panapos -> vm.onPanaposTarget(r.target)
                            is QrPairingReader.Result.Expired -> vm.onExpired()
                            // Codes that are not pairing codes are ignored and the collector keeps
                            // waiting, so ordinary barcodes in view do not disturb pairing.
                            QrPairingReader.Result.NotPairingQr -> Unit
                        }
                    }
                }
                onDispose {
                    job.cancel()
                    handle.value?.shutdown()
                    engine.close()
                }
            }

            // Error dialog with a diagnostic hint chosen by the failure reason.
            val err = state as? PairingUiState.Error

            if (err != null) {
                // The failure reason string selects the hint text. For example,
                // "bridge_unreachable" shows the same isolation hint as "isolation", and any
                // reason not listed falls back to the generic body.
                val res = when (err.message) {
                    "panapos_token" -> R.string.diag_panapos_token_body
                    "panapos_cert" -> R.string.diag_panapos_cert_body
                    "panapos_generic" -> R.string.diag_panapos_generic_body
                    "isolation", "bridge_unreachable" -> R.string.diag_isolation_body
                    "no_network" -> R.string.diag_nonet_body
                    else -> R.string.diag_generic_body
                }
                // Both the OK button and an outside tap call dismissError. The dialog stays
                // composed for as long as the state remains an Error.
                AlertDialog(
                    onDismissRequest = { vm.dismissError() },
                    confirmButton = { TextButton(onClick = { vm.dismissError() }) { Text("OK") } },
                    title = { Text(stringResource(R.string.diag_title)) },
                    text = { Text(stringResource(res)) },
                )
            }
        }
    }
}
