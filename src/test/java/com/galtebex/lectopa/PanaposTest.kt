/*
 * Tests PanaPOS pairing, scan delivery and unpairing under Robolectric against PanaposTillStandIn,
 * started per test instance and giving the pairing QR text. Pairing goes through PairingViewModel
 * or PanaposMode.pair, results are read from view model state, PanaposPrefs and the till's
 * recorded scans, and tearDown unpairs before closing the till so no pairing carries into the next
 * test.
 */
package com.galtebex.lectopa

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galtebex.lectopa.ui.LectopaNavHost
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galtebex.lectopa.panapos.PanaposMode
import com.galtebex.lectopa.panapos.PanaposPrefs
import com.galtebex.lectopa.panapos.PanaposTarget
import com.galtebex.lectopa.panapos.PushResult
import com.galtebex.lectopa.scanner.DetectedBarcode
import com.galtebex.lectopa.scanner.QrPairingReader
import com.galtebex.lectopa.ui.MainActivity
import com.galtebex.lectopa.ui.screens.PairingScreen
import com.galtebex.lectopa.ui.screens.ScanScreen
import com.galtebex.lectopa.ui.theme.LectopaTheme
import com.galtebex.lectopa.ui.viewmodel.InjectResult
import com.galtebex.lectopa.ui.viewmodel.PairingUiState
import com.galtebex.lectopa.ui.viewmodel.PairingViewModel
import com.galtebex.lectopa.ui.viewmodel.ScanViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.PanaposTillStandIn

@RunWith(AndroidJUnit4::class)
class PanaposTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val till = PanaposTillStandIn()
    private val qr = till.start()

    @After fun tearDown() {
        PanaposMode.unpair()
        till.close()
    }

    /**
     * Parses the QR text as a scanned QR_CODE would be; the cast fails the test if QrPairingReader
     * does not see a PanaPOS target.
     */
    private fun target(text: String = qr): PanaposTarget =
        (QrPairingReader.parse(DetectedBarcode(text, "QR_CODE", 0)) as QrPairingReader.Result.Panapos).target

    /** PairingScreen inside a graph that has the scan screen it opens. */
    private fun showPairing(scenario: ActivityScenario<MainActivity>, vm: PairingViewModel) =
        scenario.onActivity {
            // A two-destination graph starting at pairing, so PairingScreen has a scan route to
            // open after pairing.
            it.setContent {
                LectopaTheme {
                    val nav = rememberNavController()
                    NavHost(nav, "pairing") {
                        composable("pairing") { PairingScreen(nav, vm) }
                        composable("scan") { ScanScreen(nav) }
                    }
                }
            }
        }

    @Test fun qrPairsWithTillThenScanScreenShowsIt() {
        val vm = PairingViewModel()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            showPairing(scenario, vm)
            vm.onPanaposTarget(target())
            await(what = "PairedPanapos") { vm.state.value is PairingUiState.PairedPanapos }
            // The label is the host taken from the till's QR JSON and the port, as host:port.
            val label = "${till.qrText().substringAfter("\"host\":\"").substringBefore('"')}:${target().port}"
            assertEquals(PairingUiState.PairedPanapos(label), vm.state.value)
            rule.onNodeWithText("Conectado a $label").assertExists()
        }
        // After pairing, the stored target matches the QR and the certificate hash is 64
        // characters, a SHA-256 in hex.
        assertEquals(target(), PanaposPrefs.target())
        assertEquals(64, PanaposPrefs.certSha256!!.length)
    }

    @Test fun wrongTokenShowsTheTokenHintAndSavesNothing() {
        giveBackCamera()
        val vm = PairingViewModel()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            showPairing(scenario, vm)
            vm.onPanaposTarget(target().copy(token = "otro"))
            await(what = "Error") { vm.state.value is PairingUiState.Error }
            // A token the till refuses gives the panapos_token error, its hint text on screen, and
            // no stored pairing.
            assertEquals(PairingUiState.Error("panapos_token"), vm.state.value)
            rule.onNodeWithText("PanaPOS rechazó el token. Genera un nuevo código QR en PanaPOS.").assertExists()
            shutDownCamera()
        }
        assertFalse(PanaposPrefs.isPaired)
    }

    /**
     * One pairing, then three scans: the first is delivered; after the till's token changes the
     * second fails with Unauthorized; after it renews its certificate the third fails with
     * CertMismatch.
     */
    @Test fun scansReachTheTillUntilTokenOrCertificateChange() {
        assertEquals(PushResult.Ok, runBlocking { PanaposMode.pair(target()) })
        val vm = ScanViewModel()
        vm.onBarcode("7501031311309", "EAN_13")
        await(what = "OK") { vm.state.value.lastResult == InjectResult.OK }
        assertEquals(listOf("7501031311309"), till.scans)
        assertNull(vm.panaposError.value)

        till.token = "revocado"
        vm.onBarcode("123", "EAN_8")
        await(what = "Unauthorized") { vm.panaposError.value == PushResult.Unauthorized }
        assertEquals(InjectResult.FAILED, vm.state.value.lastResult)
        // ScanScreen gets the same view model, so it shows the error and the failed result it
        // already holds.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { LectopaTheme { ScanScreen(rememberNavController(), vm = vm) } } }
            rule.onNodeWithText("PanaPOS rechazó el token").assertExists()
            rule.onNodeWithText("Falló el envío").assertExists()
        }

        till.renewCertificate()
        vm.onBarcode("456", "EAN_8")
        await(what = "CertMismatch") { vm.panaposError.value == PushResult.CertMismatch }
        // Neither refused scan reached the till.
        assertEquals(listOf("7501031311309"), till.scans)
    }

    /**
     * Settings shows the paired till's label; its disconnect button unpairs, puts the Emparejar
     * button back and clears PanaposPrefs.
     */
    @Test fun settingsShowsTheTillAndItsDisconnectUnpairs() {
        runBlocking { PanaposMode.pair(target()) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { LectopaTheme { LectopaNavHost("settings") } } }
            rule.onNodeWithText("PanaPOS: ${PanaposMode.targetLabel}").assertExists()
            rule.onNodeWithText("Desconectar PanaPOS").performClick()
            rule.onNodeWithText("Emparejar").assertExists()
        }
        assertFalse(PanaposPrefs.isPaired)
    }
}
