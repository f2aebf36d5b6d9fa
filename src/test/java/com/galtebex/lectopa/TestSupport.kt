package com.galtebex.lectopa

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import com.galtebex.lectopa.scanner.DetectedBarcode
import com.galtebex.lectopa.scanner.ScannerEngine
import com.galtebex.lectopa.sync.BridgeConnection
import com.galtebex.lectopa.sync.BridgePrefs
import okio.ByteString.Companion.toByteString
import android.Manifest
import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Every text the screen shows, in layout order, one per line. */
fun ComposeTestRule.screenText(): String {
    val out = StringBuilder()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out.appendLine(it.text) }
        n.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out.toString()
}

/** BridgeConnection is process-wide and outlives a test: end its session and return it to Idle. */
fun resetBridge() {
    BridgeConnection.disconnect("test")
    val f = BridgeConnection::class.java.getDeclaredField("_state").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    (f.get(BridgeConnection) as MutableStateFlow<BridgeConnection.BridgeState>).value = BridgeConnection.BridgeState.Idle
}

/** Saves a helper on a closed loopback port, as an earlier pairing would have. */
fun savePairing() {
    BridgePrefs.helperHost = "127.0.0.1"
    BridgePrefs.helperPort = 9
    BridgePrefs.helperPubB64 = ByteArray(32) { 1 }.toByteString().base64()
    BridgePrefs.phonePrivB64 = ByteArray(32) { 2 }.toByteString().base64()
}

/** Waits up to [timeoutMs] for [cond], running the main looper (view models live there) meanwhile. */
fun await(timeoutMs: Long = 10_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Grants the camera and gives the host one back camera, enough for CameraController.start to bind. */
fun giveBackCamera() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
    val shadow = Shadow.extract<ShadowCameraCharacteristics>(chars)
    shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
    shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
    val map = StreamConfigurationMapBuilder.newBuilder().apply {
        for (format in intArrayOf(0x23, 0x21, 0x22)) addOutputSize(format, Size(320, 240))
    }.build()
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
}

/** The CameraX singleton outlives a test: shut it down, running the main looper until it is done. */
fun shutDownCamera() {
    val provider = ProcessCameraProvider.getInstance(ApplicationProvider.getApplicationContext())
    await(what = "camera provider") { provider.isDone }
    val done = provider.get().shutdownAsync()
    await(what = "camera shutdown") { done.isDone }
}

/** Hands a read in where the engine's ML Kit listener would emit it (the camera is a device here). */
fun ScannerEngine.emit(read: DetectedBarcode) {
    val f = ScannerEngine::class.java.getDeclaredField("_detections").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    check((f.get(this) as kotlinx.coroutines.flow.MutableSharedFlow<DetectedBarcode>).tryEmit(read))
}
