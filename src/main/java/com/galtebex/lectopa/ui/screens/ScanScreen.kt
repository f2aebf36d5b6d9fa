/*
 * The scanning screen: the connection state (helper or PanaPOS name, searching, disconnected),
 * the scan count, the last result and any PanaPOS error, over a live camera preview. Each
 * detection from the ScannerEngine goes through a BarcodeDebouncer; an accepted one gives the
 * beep/vibration, goes to ScanViewModel.onBarcode and is recorded in the history.
 */
package com.galtebex.lectopa.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import com.galtebex.lectopa.panapos.PushResult
import com.galtebex.lectopa.scanner.BarcodeDebouncer
import com.galtebex.lectopa.scanner.CameraController
import com.galtebex.lectopa.scanner.CameraHandle
import com.galtebex.lectopa.scanner.ScanFeedback
import com.galtebex.lectopa.scanner.ScannerEngine
import com.galtebex.lectopa.ui.Routes
import com.galtebex.lectopa.ui.viewmodel.HistoryEntry
import com.galtebex.lectopa.ui.viewmodel.HistoryViewModel
import com.galtebex.lectopa.ui.viewmodel.InjectResult
import com.galtebex.lectopa.ui.viewmodel.ScanUiState
import com.galtebex.lectopa.ui.viewmodel.ScanViewModel
import kotlinx.coroutines.launch

/**
 * Default arguments give a per-screen engine and the nearest view models; a test may pass its own
 * ScanViewModel. Whatever engine is passed in is closed when the effect keyed on it is disposed,
 * so it cannot be reused after this screen leaves.
 */
@Composable
fun ScanScreen(
    nav: NavHostController,
    history: HistoryViewModel = viewModel(),
    vm: ScanViewModel = viewModel(),
    engine: ScannerEngine = remember { ScannerEngine() },
) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Every new ScanUiState or error value recomposes the column below; a null panaposError leaves
    // out the error line.
    val state by vm.state.collectAsState()
    val panaposError by vm.panaposError.collectAsState()
    // Asked for the same way as on the pairing screen.
    val hasCamera = remember { mutableStateOf(
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    )}
    // The grant result writes hasCamera, which switches the layout below between the denied prompt
    // and the camera preview.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasCamera.value = granted }
    // Keyed on Unit, so it asks once each time the screen enters the composition, and only if
    // permission was missing at that point.
    LaunchedEffect(Unit) {
        if (!hasCamera.value) permLauncher.launch(Manifest.permission.CAMERA)
    }

    // Detections arrive even while the preview is being set up; the debouncer drops a code held
    // in view until its window has passed.
    DisposableEffect(engine) {
        // Made inside the effect, so its record of recent codes starts empty again whenever the
        // effect restarts with another engine or the screen re-enters.
        val debouncer = BarcodeDebouncer()
        // Runs in the composition-bound scope; besides the explicit cancel below, leaving the
        // composition also cancels this scope.
        val job = scope.launch {
            engine.detections.collect { bc ->
                if (!debouncer.shouldAccept(bc)) return@collect
                // Feedback comes before delivery, so the user hears the beep whatever the bridge
                // or PanaPOS answers.
                ScanFeedback.onScanAccepted(ctx)
                vm.onBarcode(bc.code, bc.format)
                // The delivery result arrives later through the view model's outcomes.
                history.record(HistoryEntry(bc.code, bc.format, bc.tsMillis, injected = false))
            }
        }
        // Cancels the collector before closing the engine, so no detection is handled against a
        // closed engine.
        onDispose {
            job.cancel()
            engine.close()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The when has no else branch, so a new ScanUiState subtype will not compile until it gets
        // a status text here.
        val status = when (val s = state) {
            is ScanUiState.Connected -> stringResource(R.string.scan_connected, s.bridgeName)
            is ScanUiState.Idle -> stringResource(R.string.scan_searching_bridge)
            is ScanUiState.Disconnected -> stringResource(R.string.scan_disconnected)
        }
        Text(status, style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.scan_count_today, state.scanCount))
        // lastResult stays null until the first delivery result, and until then no result line is
        // shown.
        when (state.lastResult) {
            InjectResult.OK -> Text(stringResource(R.string.scan_success))
            InjectResult.FAILED -> Text(stringResource(R.string.scan_failed), color = MaterialTheme.colorScheme.error)
            null -> Unit
        }
        // Four PushResult values have their own hint; every other value falls to the network
        // message.
        panaposError?.let { err ->
            val res = when (err) {
                PushResult.Unauthorized -> R.string.pana_err_token
                PushResult.ModuleRequired -> R.string.pana_err_module
                PushResult.NotReady -> R.string.pana_err_not_ready
                PushResult.CertMismatch -> R.string.pana_err_cert
                else -> R.string.pana_err_network
            }
            Text(stringResource(res), color = MaterialTheme.colorScheme.error)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { nav.navigate(Routes.SETTINGS) }) { Text(stringResource(R.string.btn_settings)) }
            TextButton(onClick = { nav.navigate(Routes.HISTORY) }) { Text(stringResource(R.string.btn_history)) }
        }
        Spacer(Modifier.height(8.dp))
        // Without permission the preview is never built, so no camera is started; the Grant button
        // asks again after a denial.
        if (!hasCamera.value) {
            Text(stringResource(R.string.err_camera_denied))
            Spacer(Modifier.height(8.dp))
            Button(onClick = { permLauncher.launch(Manifest.permission.CAMERA) }) { Text("Grant") }
        } else {
            // Null until CameraController.start returns; it is filled from the coroutine launched
            // in the factory.
            val handle = remember { mutableStateOf<CameraHandle?>(null) }
            // The factory runs when the view is first created, starting the camera on the same
            // engine whose detections are collected above.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    val view = PreviewView(context)
                    scope.launch { handle.value = CameraController.start(context, owner, view, engine) }
                    view
                }
            )
            // Shuts down whatever handle is set when this branch leaves the composition, whether
            // the screen closes or hasCamera turns false.
            DisposableEffect(Unit) { onDispose { handle.value?.shutdown() } }
        }
    }
}
