/*
 * Runs pairing and scanning end to end against a helper that is started per test. The QR text from
 * helper.start() goes through QrPairingReader to PairingViewModel, and the resulting
 * BridgeConnection session then carries heartbeats, scans, acks, retries and reconnects.
 * BridgeConnection and BridgePrefs are process-wide, so each test pairs afresh through pair() and
 * tearDown returns the bridge to Idle. Waits go through await, which idles the main looper between
 * polls because view-model state updates land there.
 */
package com.galtebex.lectopa

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.app.Notification
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import com.galtebex.lectopa.protocol.PairingQrCodec
import com.galtebex.lectopa.ui.screens.PairingScreen
import com.galtebex.lectopa.ui.screens.ScanScreen
import com.galtebex.lectopa.ui.theme.LectopaTheme
import java.net.InetAddress
import java.net.ServerSocket
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galtebex.lectopa.scanner.DetectedBarcode
import com.galtebex.lectopa.scanner.QrPairingReader
import com.galtebex.lectopa.sync.BridgeConnection
import com.galtebex.lectopa.sync.BridgeConnection.BridgeState
import com.galtebex.lectopa.sync.BridgePrefs
import com.galtebex.lectopa.sync.ScanOutcome
import com.galtebex.lectopa.sync.ScannerService
import com.galtebex.lectopa.ui.MainActivity
import com.galtebex.lectopa.ui.viewmodel.InjectResult
import com.galtebex.lectopa.ui.viewmodel.PairingUiState
import com.galtebex.lectopa.ui.viewmodel.PairingViewModel
import com.galtebex.lectopa.ui.viewmodel.ScanViewModel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import stubs.PcHelperStandIn

@RunWith(AndroidJUnit4::class)
class PcHelperTest {
    /**
     * The empty rule sets no content itself; it finds whatever Compose tree MainActivity or a
     * setContent call puts on screen.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val helper = PcHelperStandIn()
    /**
     * The helper starts as soon as the test instance is built, so each test gets its own helper
     * and the pairing QR text it printed.
     */
    private val qr = helper.start()

    /**
     * resetBridge runs before the helper closes, so the next test starts from BridgeState.Idle.
     */
    @After fun tearDown() {
        resetBridge()
        helper.close()
    }

    /**
     * Wraps text as a QR_CODE read stamped with the current time, the shape the scanner hands to
     * QrPairingReader.
     */
    private fun qrDetection(text: String) = DetectedBarcode(text, "QR_CODE", System.currentTimeMillis())

    /** Job 4 as PairingScreen's collector hands a QR on: returns the view model once Paired. */
    private fun pair(): PairingViewModel {
        val vm = PairingViewModel()
        // The cast fails the test if the QR parses as anything but Ok, for example Expired.
        val read = QrPairingReader.parse(qrDetection(qr)) as QrPairingReader.Result.Ok
        vm.onPairingPayload(read.payload)
        // onPairingPayload returns before the handshake completes, so Paired has to be polled for.
        await(what = "Paired") { vm.state.value is PairingUiState.Paired }
        return vm
    }

    @Test fun qrPairsWithHelperThenScanScreenNamesIt() {
        // "PC-Caja" is the name the helper announces: it must reach both the UI state and the
        // saved prefs.
        assertEquals("PC-Caja", (pair().state.value as PairingUiState.Paired).helperName)
        assertEquals("PC-Caja", BridgePrefs.helperName)
        assertTrue(BridgePrefs.isPaired())
        await(what = "heartbeat") { helper.heartbeats.get() >= 1 }
        // Robolectric records started services instead of running them, so the intent is taken
        // here and the service is built from it by hand.
        val started = shadowOf(ApplicationProvider.getApplicationContext<LectopaApplication>()).nextStartedService
        assertEquals(ScannerService::class.java.name, started.component!!.className)
        assertEquals("PC-Caja", started.getStringExtra("bridge_name"))
        // Flags 0 and start id 1; the service must go foreground with the bridge name from the
        // intent's extra.
        val service = Robolectric.buildService(ScannerService::class.java, started).create().startCommand(0, 1).get()
        val note = shadowOf(service).lastForegroundNotification
        assertEquals("lectopa_scanner", note.channelId)
        assertEquals("Conectado a PC-Caja", note.extras.getString(Notification.EXTRA_TEXT))
        // A held wake lock shows the service keeps the device awake while connected.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Conectado a PC-Caja").assertExists()
        }
    }

    /**
     * expiresInSec = -1 yields a QR already past its expiry. Parse still returns the payload
     * inside Expired, and handing it on must leave the bridge Idle.
     */
    @Test fun expiredQrStartsNothing() {
        val read = QrPairingReader.parse(qrDetection(helper.qrText(expiresInSec = -1)))
        assertTrue(read is QrPairingReader.Result.Expired)
        val vm = PairingViewModel()
        vm.onPairingPayload((read as QrPairingReader.Result.Expired).payload)
        assertEquals(PairingUiState.Expired, vm.state.value)
        assertEquals(BridgeState.Idle, BridgeConnection.state.value)
    }

    @Test fun unreachableHelperFailsWithDiagnosticsDialog() {
        // PairingScreen starts the camera, so a back camera is granted first; shutDownCamera runs
        // at the end because the CameraX singleton outlives the test.
        giveBackCamera()
        val vm = PairingViewModel()
        // Binding port 0 and closing at once gives a loopback port with no listener, so the
        // connection attempt is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { LectopaTheme { PairingScreen(rememberNavController(), vm) } } }
            val payload = PairingQrCodec.decode(qr).copy(port = closedPort)
            vm.onPairingPayload(payload)
            assertEquals(PairingUiState.Connecting, vm.state.value)
            // Up to 20 s is allowed for the attempt to give up; "isolation" is the message the
            // view model sets for this failure.
            await(20_000, "Failed") { vm.state.value is PairingUiState.Error }
            assertEquals("isolation", (vm.state.value as PairingUiState.Error).message)
            rule.onNodeWithText("Diagnóstico").assertExists()
            // Dismissing the diagnostics dialog puts the view model back to Scanning.
            rule.onNodeWithText("OK").performClick()
            assertEquals(PairingUiState.Scanning, vm.state.value)
            shutDownCamera()
        }
    }

    /**
     * A first connection stalls in its WebSocket upgrade while a second pairing completes. That
     * first socket must be closed once it opens, and later scans must reach the paired helper.
     */
    @Test fun socketStillOpeningWhenAnotherQrIsScannedIsClosed() {
        val release = CountDownLatch(1)
        val closed = CountDownLatch(1)
        val slow = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // The dispatcher blocks until release counts down, for at most 10 s, keeping
                    // the upgrade pending.
                    release.await(10, TimeUnit.SECONDS)
                    return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        // Either a close or a failure counts down: the test only needs the socket
                        // to end.
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = closed.countDown()
                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed.countDown()
                    })
                }
            }
            start(InetAddress.getLoopbackAddress(), 0)
        }
        BridgeConnection.connect(PairingQrCodec.decode(qr).copy(port = slow.port), "Teléfono")
        // takeRequest blocks until the upgrade request arrives, so the first connect is in flight
        // before pair() starts.
        slow.takeRequest() // a helper slow to answer: the upgrade waits
        pair() // the user scans another QR meanwhile
        release.countDown()
        assertTrue("the first socket is closed once it opens", closed.await(5, TimeUnit.SECONDS))
        BridgeConnection.submitScan("333", "EAN_8")
        // "333" reaching this helper shows that the later session is the current one.
        await(what = "scan on the paired helper") { helper.received.any { it.code == "333" } }
        slow.shutdown()
    }

    @Test fun scansAreSentEncryptedAndAcknowledged() {
        pair()
        val scan = ScanViewModel()
        scan.onBarcode("7501031311309", "EAN_13")
        scan.onBarcode("ABC-123", "CODE_128")
        // Both scans must be received, and the last result must be OK.
        await(what = "two acks") { helper.received.size == 2 && scan.state.value.lastResult == InjectResult.OK }
        // The expected order follows each message's seq.
        assertEquals(listOf("7501031311309", "ABC-123"), helper.received.sortedBy { it.seq }.map { it.code })
        assertEquals(2, scan.state.value.scanCount)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { LectopaTheme { ScanScreen(rememberNavController(), vm = scan) } } }
            // "Enviado" is what the screen shows for a last result of OK.
            for (text in listOf("Conectado a PC-Caja", "Escaneos: 2", "Enviado")) rule.onNodeWithText(text).assertExists()
        }
    }

    @Test fun scanWithoutAckFailsAfterRetries() {
        pair()
        // The helper keeps receiving but stops acknowledging, so every send goes unanswered.
        helper.acking = false
        val outcomes = CopyOnWriteArrayList<ScanOutcome>()
        // The collector is launched before submitScan so the later outcome is caught; it is
        // cancelled once one arrives.
        val collector = CoroutineScope(Dispatchers.IO).apply { launch { BridgeConnection.outcomes.collect { outcomes += it } } }
        BridgeConnection.submitScan("111", "EAN_8")
        // 10 s covers the first send and all retries before the timeout outcome.
        await(10_000, "failed outcome") { outcomes.isNotEmpty() }
        collector.cancel()
        assertEquals("ACK_TIMEOUT", outcomes[0].error)
        assertEquals(false, outcomes[0].ok)
        // 4 = 1 first send + 3 retries, after which the outcome reports ACK_TIMEOUT.
        assertEquals(4, helper.received.size) // the first send and three retries
    }

    @Test fun sessionComesBackAfterTheSocketDrops() {
        pair()
        // Dropping the helper's sockets must move the bridge to Disconnected.
        helper.dropConnections()
        await(what = "Disconnected") { BridgeConnection.state.value is BridgeState.Disconnected }
        // Screen on: LectopaApplication's receiver pokes the reconnect.
        ApplicationProvider.getApplicationContext<LectopaApplication>().sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // The reconnect must restore the session to the same helper name.
        await(what = "Connected again") { BridgeConnection.state.value == BridgeState.Connected("PC-Caja") }
        BridgeConnection.submitScan("222", "EAN_8")
        await(what = "scan after reconnect") { helper.received.any { it.code == "222" } }

        // A later launch: ScanViewModel reconnects to the saved helper without a token.
        resetBridge()
        // resetBridge leaves the saved pairing in BridgePrefs, so a new ScanViewModel connects
        // from prefs alone.
        val scan = ScanViewModel()
        await(what = "Connected on launch") { scan.state.value is com.galtebex.lectopa.ui.viewmodel.ScanUiState.Connected }
    }
}
