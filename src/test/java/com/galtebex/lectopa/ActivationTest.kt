/*
 * Checks activation under the AndroidJUnit4 runner with Robolectric: the screen's input rules and
 * request body against LicenseServerStandIn, which refuses the code, the offline and 5xx error
 * texts of ActivationViewModel, and ActivationCodeValidator's format rules. Both activation tests
 * end by checking that LicenseStorage holds no token.
 */
package com.galtebex.lectopa

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galtebex.lectopa.license.ActivationCodeValidator
import com.galtebex.lectopa.license.LicenseStorage
import com.galtebex.lectopa.ui.MainActivity
import com.galtebex.lectopa.ui.screens.ActivationScreen
import com.galtebex.lectopa.ui.theme.LectopaTheme
import com.galtebex.lectopa.ui.viewmodel.ActivationUiState
import com.galtebex.lectopa.ui.viewmodel.ActivationViewModel
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.LicenseServerStandIn

@RunWith(AndroidJUnit4::class)
class ActivationTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Started as each test instance is built and closed in tearDown, so each test gets its own
     * server and request count.
     */
    private val server = LicenseServerStandIn().start()

    @After fun tearDown() = server.close()

    @Test fun screenSendsOnlyWellFormedCodesAndShowsTheRefusal() {
        val vm = ActivationViewModel(server.baseUrl)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { LectopaTheme { ActivationScreen(rememberNavController(), vm) } } }
            val field = rule.onNode(hasSetTextAction())
            val button = rule.onNodeWithText("Activar")
            button.assertIsNotEnabled()

            // Too short to be a code: the field is flagged with an error, the button stays off and
            // requestCount shows nothing was sent.
            field.performTextReplacement("LS-12")
            field.assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
            button.assertIsNotEnabled()
            assertEquals(0, server.requestCount)

            // Lowercase, a space inside and one in front: the field shows the normalised code
            // LS-7K2X-9PQ4-B5DM and the button turns on.
            field.performTextReplacement(" ls-7k2x -9pq4-b5dm")
            rule.onNodeWithText("LS-7K2X-9PQ4-B5DM").assertExists()
            button.assertIsEnabled().performClick()
            // Polls until the view model holds an Error; only then is the refusal text checked.
            await(what = "refusal") { vm.state.value is ActivationUiState.Error }
            rule.onNodeWithText("Código inválido").assertExists()

            // The one recorded request carries the normalised code, device_type phone, fingerprint
            // and device_name keys, and an os_info starting with Android.
            val body = server.takeRequest().body.readUtf8()
            for (part in listOf("\"code\":\"LS-7K2X-9PQ4-B5DM\"", "\"device_type\":\"phone\"", "\"fingerprint\":", "\"device_name\":", "\"os_info\":\"Android"))
                assertTrue(body, body.contains(part))

            rule.onNodeWithText("Probar gratis").performClick()
            // shadowOf reads the intent the trial button asked to start, without starting it.
            scenario.onActivity {
                val intent = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals("https://landing.example/en/trial.html", intent.dataString)
            }
        }
        assertNull(LicenseStorage.create(ApplicationProvider.getApplicationContext()).token)
    }

    @Test fun noNetworkAndServerErrorsAreShownAsSuch() {
        // Binds a free loopback port and releases it at once, leaving a port with nothing
        // listening, which the view model reports as Sin conexión.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val offline = ActivationViewModel("http://127.0.0.1:$closedPort")
        runBlocking { offline.activate(ApplicationProvider.getApplicationContext(), "LS-7K2X-9PQ4-B5DM") }
        assertEquals(ActivationUiState.Error("Sin conexión"), offline.state.value)

        // A single queued 503 gives the text Error 503, carrying the status code.
        MockWebServer().use { down ->
            down.enqueue(MockResponse().setResponseCode(503))
            // trimEnd drops the trailing slash that url("/") returns.
            val vm = ActivationViewModel(down.url("/").toString().trimEnd('/'))
            runBlocking { vm.activate(ApplicationProvider.getApplicationContext(), "TR-AAAA-BBBB-CCCC") }
            assertEquals(ActivationUiState.Error("Error 503"), vm.state.value)
        }
        assertNull(LicenseStorage.create(ApplicationProvider.getApplicationContext()).token)
    }

    /**
     * normalise trims, removes inner spaces and uppercases; skuOf maps the two-letter prefix to a
     * SKU case-insensitively, e.g. lp-1234-abcd-9z9z gives pack. A wrong prefix, a three-character
     * group, a fourth group, underscores, a non-ASCII letter or an empty string all give null.
     */
    @Test fun codeRules() {
        assertEquals("LS-7K2X-9PQ4-B5DM", ActivationCodeValidator.normalise(" ls-7k2x -9pq4-b5dm "))
        for ((code, sku) in listOf("TR" to "trial", "LS" to "solo", "LP" to "pack", "LX" to "pro", "LE" to "empresa"))
            assertEquals(sku, ActivationCodeValidator.skuOf("${code.lowercase()}-1234-abcd-9z9z"))
        for (bad in listOf("XX-1234-ABCD-9Z9Z", "LS-123-ABCD-9Z9Z", "LS-1234-ABCD-9Z9Z-0000", "LS_1234_ABCD_9Z9Z", "LS-12Ñ4-ABCD-9Z9Z", ""))
            assertNull(bad, ActivationCodeValidator.skuOf(bad))
    }
}
