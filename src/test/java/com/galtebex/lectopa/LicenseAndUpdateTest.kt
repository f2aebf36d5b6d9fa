/*
 * Exercises LicenseHttpClient and UpdateChecker on the plain JVM with runBlocking: the client's
 * results from LicenseServerStandIn, from a port with nothing listening and from MockWebServer
 * status codes, then update decisions from version manifests and SemVer's ordering. MockWebServer
 * answers in queue order, so each response is enqueued just before the call it serves.
 */
package com.galtebex.lectopa

import com.galtebex.lectopa.license.ActivateRequest
import com.galtebex.lectopa.license.ActivationResult
import com.galtebex.lectopa.license.HeartbeatRequest
import com.galtebex.lectopa.license.HeartbeatResult
import com.galtebex.lectopa.license.LicenseHttpClient
import com.galtebex.lectopa.license.VerifyResponse
import com.galtebex.lectopa.license.VerifyResult
import com.galtebex.lectopa.update.SemVer
import com.galtebex.lectopa.update.UpdateChecker
import com.galtebex.lectopa.update.UpdateState
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.LicenseServerStandIn

class LicenseAndUpdateTest {
    private val heartbeat = HeartbeatRequest(scanCountToday = 3, version = "1.1.0", uptimeSec = 60)
    private val request = ActivateRequest("LS-7K2X-9PQ4-B5DM", "phone", "f", "Pixel", "Android 15")
    /**
     * Computed once per test instance: a loopback port bound and released at once, so connections
     * to it fail and the client reports NoNetwork.
     */
    private val nowhere = "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    @Test fun heartbeatAndVerifyAgainstTheRefusingServerAndNoServer() = runBlocking {
        LicenseServerStandIn().start().use { server ->
            val client = LicenseHttpClient(server.baseUrl)
            // The cast fails the test if the heartbeat is not Rejected.
            val hb = client.heartbeat("token", heartbeat) as HeartbeatResult.Rejected
            assertEquals(403, hb.httpCode)
            assertEquals(VerifyResult.Resolved(VerifyResponse(valid = false, reason = "UNKNOWN_LICENSE")), client.verify("token"))
            assertEquals(ActivationResult.Rejected("INVALID_CODE"), client.activate(request))
            // takeRequest gives the first recorded request, the heartbeat, which must carry the
            // token as a Bearer header.
            assertEquals("Bearer token", server.takeRequest().getHeader("Authorization"))
        }
        val offline = LicenseHttpClient(nowhere)
        assertEquals(HeartbeatResult.NoNetwork, offline.heartbeat("token", heartbeat))
        assertEquals(VerifyResult.NoNetwork, offline.verify("token"))
        assertEquals(ActivationResult.NoNetwork, offline.activate(request))
    }

    /**
     * 409 with a non-JSON body is a rejection with reason UNKNOWN; 500 on activate or verify is
     * Unknown with code and body; heartbeat keeps 503 as Rejected with its body; a 403 verify body
     * that fails to parse is Unknown with code -1.
     */
    @Test fun statusCodesMapToResults() = runBlocking {
        MockWebServer().use { server ->
            val client = LicenseHttpClient(server.url("/").toString().trimEnd('/'))
            fun answer(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
            answer(409, "no json")
            assertEquals(ActivationResult.Rejected("UNKNOWN"), client.activate(request))
            answer(500, "caído")
            assertEquals(ActivationResult.Unknown(500, "caído"), client.activate(request))
            answer(503, "")
            assertEquals(HeartbeatResult.Rejected(503, ""), client.heartbeat("t", heartbeat))
            answer(500, "x")
            assertEquals(VerifyResult.Unknown(500, "x"), client.verify("t"))
            answer(403, "not a verify body")
            assertTrue(client.verify("t").let { it is VerifyResult.Unknown && it.httpCode == -1 })
        }
    }

    /**
     * Only the phone entry counts: latest above the running version offers an update,
     * min_supported above it requires one. A missing phone entry, unparseable JSON or a 404 all
     * give UpToDate.
     */
    @Test fun updateCheckComparesThePhoneEntry() = runBlocking {
        MockWebServer().use { server ->
            val checker = UpdateChecker(server.url("/version.json").toString())
            fun manifest(json: String) = server.enqueue(MockResponse().setBody(json))
            val url = "https://example.invalid/app.apk"
            manifest("""{"phone":{"latest":"1.2.0","min_supported":"1.0.0","url":"$url"}}""")
            assertEquals(UpdateState.UpdateAvailable("1.2.0", url), checker.check("1.1.0"))
            manifest("""{"phone":{"latest":"2.0.0","min_supported":"1.5.0","url":"$url"}}""")
            assertEquals(UpdateState.UpdateRequired("2.0.0", url), checker.check("1.1.0"))
            manifest("""{"phone":{"latest":"1.1.0","min_supported":"1.0.0","url":"$url"}}""")
            assertEquals(UpdateState.UpToDate, checker.check("1.1.0"))
            manifest("""{"helper_pc":{"latest":"9.0.0","min_supported":"9.0.0","url":"$url"}}""")
            assertEquals(UpdateState.UpToDate, checker.check("1.1.0"))
            manifest("{not json")
            assertEquals(UpdateState.UpToDate, checker.check("1.1.0"))
            server.enqueue(MockResponse().setResponseCode(404))
            assertEquals(UpdateState.UpToDate, checker.check("1.1.0"))
        }
    }

    /**
     * Missing parts count as zero, parts compare as numbers (10 above 9), a pre-release ranks
     * below its release, alpha ranks below beta, the major part outweighs any pre-release, and a
     * non-numeric part like x counts as 0.
     */
    @Test fun semVerOrdering() {
        assertEquals(0, SemVer.compare("1.2", "1.2.0"))
        assertTrue(SemVer.compare("1.10.0", "1.9.9") > 0)
        assertTrue(SemVer.compare("1.2.0-rc.1", "1.2.0") < 0)
        assertTrue(SemVer.compare("1.2.0", "1.2.0-beta") > 0)
        assertTrue(SemVer.compare("1.2.0-alpha", "1.2.0-beta") < 0)
        assertTrue(SemVer.compare("2.0.0-rc.1", "1.9.9") > 0)
        assertEquals(0, SemVer.compare("1.x.3", "1.0.3"))
    }
}
