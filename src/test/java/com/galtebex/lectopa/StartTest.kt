/*
 * Checks MainActivity's first screen as chosen by saved prefs: the welcome screen when unpaired,
 * and the scan screen searching for the PC once a helper is saved. It also checks that the
 * "lectopa_scanner" notification channel exists after launch.
 */
package com.galtebex.lectopa

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galtebex.lectopa.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetBridge()

    @Test fun unpairedStartShowsWelcomeAndCreatesChannel() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Bienvenido a Lectopa").assertExists()
        }
        val nm = ApplicationProvider.getApplicationContext<LectopaApplication>()
            .getSystemService(NotificationManager::class.java)
        // The channel must already exist after launch, before ScannerService posts its
        // notification on it.
        assertNotNull(nm!!.getNotificationChannel("lectopa_scanner"))
    }

    @Test fun savedHelperStartsOnScanScreen() {
        savePairing()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Buscando el PC…").assertExists()
        }
    }
}
