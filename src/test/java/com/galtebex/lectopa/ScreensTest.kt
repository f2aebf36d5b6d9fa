/*
 * Runs Robolectric UI tests of the Compose screens inside MainActivity: the welcome flow, scan
 * reads counted into history, one history view model shared through navigation, the 200-entry
 * history cap, debounce timing, and the settings switches with unpairing. Tests that need a saved
 * helper call savePairing, which points at a closed loopback port, so the app keeps searching or
 * shows disconnected. tearDown resets the process-wide bridge after every test.
 */
package com.galtebex.lectopa

import android.os.VibratorManager
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galtebex.lectopa.scanner.BarcodeDebouncer
import com.galtebex.lectopa.scanner.DetectedBarcode
import com.galtebex.lectopa.scanner.ScanFeedback
import com.galtebex.lectopa.scanner.ScannerEngine
import com.galtebex.lectopa.sync.BridgeConnection
import com.galtebex.lectopa.sync.BridgePrefs
import com.galtebex.lectopa.sync.ScannerService
import com.galtebex.lectopa.ui.MainActivity
import com.galtebex.lectopa.ui.screens.HistoryScreen
import com.galtebex.lectopa.ui.screens.ScanScreen
import com.galtebex.lectopa.ui.theme.LectopaTheme
import com.galtebex.lectopa.ui.viewmodel.HistoryEntry
import com.galtebex.lectopa.ui.viewmodel.HistoryViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: Settings does not scroll
class ScreensTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetBridge()

    @Test fun welcomeShowsTheStepsAndGetStartedOpensActivation() {
        ActivityScenario.launch(MainActivity::class.java).use {
            for (text in listOf("Bienvenido a Lectopa", "Convierte tu teléfono en un lector de códigos de barras",
                "1. Activa tu licencia", "2. Empareja con tu PC o con PanaPOS escaneando su código QR",
                "3. Escanea: cada código llega al instante"))
                rule.onNodeWithText(text).assertExists()
            // "Comenzar" must lead to the licence activation screen.
            rule.onNodeWithText("Comenzar").performClick()
            rule.onNodeWithText("Activar licencia").assertExists()
        }
    }

    @Test fun scanScreenCountsAcceptedReadsIntoTheSharedHistory() {
        // The engine is passed to ScanScreen so reads can be injected with emit, without a camera.
        val engine = ScannerEngine()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val history = ViewModelProvider(activity)[HistoryViewModel::class.java]
                activity.setContent {
                    LectopaTheme {
                        val nav = rememberNavController()
                        NavHost(nav, "scan") {
                            composable("scan") { ScanScreen(nav, history, engine = engine) }
                            composable("history") { HistoryScreen(nav, history) }
                        }
                    }
                }
            }
            rule.onNodeWithText("Historial").assertExists()
            engine.emit(DetectedBarcode("111", "EAN_8", 1_000))
            // The second "111" comes 1000 ms after the first with the same format, so it is
            // dropped. "222" is a new code, so the count is 2.
            engine.emit(DetectedBarcode("111", "EAN_8", 2_000)) // within 1.5 s: the same read
            engine.emit(DetectedBarcode("222", "QR_CODE", 2_100))
            rule.onNodeWithText("Escaneos: 2").assertExists()
            rule.onNodeWithText("Historial").performClick()
            rule.onNodeWithText("Historial").assertExists()
            // History rows read "code (FORMAT)"; filtering on " (" keeps only them, newest first.
            val shown = rule.screenText().lines().filter { it.contains(" (") }
            assertEquals(listOf("222 (QR_CODE)", "111 (EAN_8)"), shown)
        }
    }

    @Test fun navigationHandsOneHistoryToScanAndHistoryScreens() {
        // With a saved helper, MainActivity opens on the scan screen, which keeps searching
        // because the saved port is closed.
        savePairing()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Buscando el PC…").assertExists()
            scenario.onActivity {
                // Recorded into the activity-scoped history view model; it must show on the
                // history route reached by navigation.
                ViewModelProvider(it)[HistoryViewModel::class.java].record(HistoryEntry("333", "CODE_128", 1, false))
            }
            // Disconnecting turns the status to "Desconectado".
            BridgeConnection.disconnect()
            rule.onNodeWithText("Desconectado").assertExists()
            rule.onNodeWithText("Historial").performClick()
            rule.onNodeWithText("333 (CODE_128)").assertExists()
        }
    }

    @Test fun historyIsEmptyAtFirstAndKeeps200NewestFirst() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { HistoryScreen(rememberNavController(), HistoryViewModel()) } }
            rule.onNodeWithText("Aún no hay escaneos").assertExists()
        }
        val vm = HistoryViewModel()
        // 201 records exceed the 200 cap. The oldest, c1, is dropped; c201 comes first and c2
        // last.
        for (i in 1..201) vm.record(HistoryEntry("c$i", "EAN_13", i.toLong(), true))
        assertEquals(200, vm.entries.size)
        assertEquals("c201", vm.entries.first().code)
        assertEquals("c2", vm.entries.last().code)
    }

    @Test fun debounceDropsTheSameReadInsideTheWindowOnly() {
        val d = BarcodeDebouncer()
        // Same code and format within 1500 ms of the last accepted read are dropped. 11_499 is
        // 1499 ms after 10_000, so it is dropped; a different format at 11_500 is accepted; 11_600
        // is accepted; 13_099 is 1499 ms after 11_600, so it is dropped; 13_100 is exactly 1500 ms
        // after, so it is accepted.
        assertTrue(d.shouldAccept(DetectedBarcode("1", "EAN_8", 10_000)))
        assertFalse(d.shouldAccept(DetectedBarcode("1", "EAN_8", 11_499)))
        assertTrue(d.shouldAccept(DetectedBarcode("1", "QR_CODE", 11_500)))
        assertTrue(d.shouldAccept(DetectedBarcode("1", "EAN_8", 11_600)))
        assertFalse(d.shouldAccept(DetectedBarcode("1", "EAN_8", 13_099)))
        assertTrue(d.shouldAccept(DetectedBarcode("1", "EAN_8", 13_100)))
        d.reset()
        // After reset, a read 1 ms after the last accepted one is accepted again.
        assertTrue(d.shouldAccept(DetectedBarcode("1", "EAN_8", 13_101)))
    }

    @Test fun settingsSwitchesSteerFeedbackAndUnpairOpensPairing() {
        savePairing()
        val app = ApplicationProvider.getApplicationContext<LectopaApplication>()
        val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Ajustes").performClick()
            // The switches in the order of their labels: sound, vibration, enter, tab.
            val order = listOf("Sonido al escanear", "Vibrar al escanear", "Añadir Enter", "Añadir Tab")
            order.forEach { rule.onNodeWithText(it).assertExists() }
            // Switches are picked by index among all toggleable nodes, which relies on them
            // following the label order.
            fun switch(label: String) = rule.onAllNodes(isToggleable())[order.indexOf(label)]
            switch("Sonido al escanear").assertIsOn()
            ScanFeedback.onScanAccepted(app)
            // With the default prefs, an accepted scan vibrates.
            assertTrue(shadowOf(vibrator).isVibrating)

            switch("Sonido al escanear").performClick().assertIsOff()
            switch("Vibrar al escanear").performClick().assertIsOff()
            // Toggling a switch writes its pref at once.
            assertFalse(BridgePrefs.scanSound || BridgePrefs.scanVibration)
            // Stops the earlier vibration so the next check sees only the second call.
            vibrator.cancel()
            ScanFeedback.onScanAccepted(app) // the beep is not observable on this host; its pref is off
            assertFalse(shadowOf(vibrator).isVibrating)

            // Enter starts on and Tab starts off.
            switch("Añadir Enter").assertIsOn().performClick().assertIsOff()
            switch("Añadir Tab").assertIsOff().performClick().assertIsOn()
            rule.onNodeWithText("Versión: 1.1.0").assertExists()

            // Unpairing clears the prefs, disconnects with reason "unpair", stops ScannerService
            // and opens the pairing screen.
            rule.onNodeWithText("Desemparejar").performClick()
            rule.onNodeWithText("Emparejar").assertExists()
            assertFalse(BridgePrefs.isPaired())
            assertEquals(BridgeConnection.BridgeState.Disconnected("unpair"), BridgeConnection.state.value)
            // The service stops asynchronously, so it is polled for.
            await(what = "service stopped") { shadowOf(app).nextStoppedService?.component?.className == ScannerService::class.java.name }
            // Back from the pairing screen finishes the activity, which shows pairing is the only
            // screen left on the back stack.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
