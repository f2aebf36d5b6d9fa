package com.galtebex.lectopa

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galtebex.lectopa.sync.BridgePrefs
import com.galtebex.lectopa.ui.MainActivity
import okio.ByteString.Companion.toByteString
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
        assertNotNull(nm!!.getNotificationChannel("lectopa_scanner"))
    }

    @Test fun savedHelperStartsOnScanScreen() {
        BridgePrefs.helperHost = "127.0.0.1"
        BridgePrefs.helperPort = 9
        BridgePrefs.helperPubB64 = ByteArray(32).toByteString().base64()
        BridgePrefs.phonePrivB64 = ByteArray(32).toByteString().base64()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Buscando el PC…").assertExists()
        }
    }
}
