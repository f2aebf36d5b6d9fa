/*
 * STAND-IN for the licence server. Not the real server: OkHttp's mockwebserver on a loopback port
 * that knows no activation code and no licence, so it refuses everything: POST /activate answers
 * 404 {"ok":false,"error":"INVALID_CODE"}, POST /heartbeat and GET /verify answer 403 (verify with
 * {"valid":false,"reason":"UNKNOWN_LICENSE"}). It keeps each request it received.
 */
package stubs

import java.io.Closeable
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class LicenseServerStandIn : Closeable {
    private val server = MockWebServer()

    /** The base URL to give the app's licence client, e.g. http://localhost:PORT */
    val baseUrl: String get() = server.url("/").toString().trimEnd('/')
    val requestCount: Int get() = server.requestCount

    fun start(): LicenseServerStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/activate" -> MockResponse().setResponseCode(404).setBody("""{"ok":false,"error":"INVALID_CODE"}""")
                "/verify" -> MockResponse().setResponseCode(403).setBody("""{"valid":false,"reason":"UNKNOWN_LICENSE"}""")
                "/heartbeat" -> MockResponse().setResponseCode(403).setBody("""{"ok":false,"error":"UNKNOWN_LICENSE"}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    fun takeRequest(): RecordedRequest = server.takeRequest()

    override fun close() = server.shutdown()
}
