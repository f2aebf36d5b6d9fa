/*
 * STAND-IN for a PanaPOS till, the point-of-sale program that receives scans over HTTPS. Not the
 * real till: OkHttp's mockwebserver on a loopback port, with a self-signed certificate made at
 * start (okhttp-tls), serving what the app calls: GET /api/health, GET /api/sellers (Bearer token)
 * and POST /api/lectopa/scan (Bearer token; records the body's code). It prints its pairing QR text.
 */
package stubs

import com.galtebex.lectopa.panapos.ScanBody
import com.galtebex.lectopa.protocol.lectopaJson
import java.io.Closeable
import java.io.PrintStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class PanaposTillStandIn(private val out: PrintStream = System.out) : Closeable {
    private var server = MockWebServer()
    /** The token the till accepts; a new one revokes the old. */
    @Volatile var token: String = UUID.randomUUID().toString()

    /** Codes received through /api/lectopa/scan, in order. */
    val scans = CopyOnWriteArrayList<String>()

    /** Starts listening and prints the pairing QR text, which it also returns. */
    fun start(): String {
        // A port named up front makes mockwebserver allow its reuse, which renewCertificate needs.
        listen(ServerSocket(0).use { it.localPort })
        return qrText().also(out::println)
    }

    fun qrText(): String =
        """{"host":"${server.hostName}","port":${server.port},"token":"$token","secure":true}"""

    /** Restarts on the same port with a newly made certificate, as a reinstalled till would. */
    fun renewCertificate() {
        val port = server.port
        server.shutdown()
        server = MockWebServer()
        listen(port)
    }

    private fun listen(port: Int) {
        val host = InetAddress.getLoopbackAddress()
        val cert = HeldCertificate.Builder().addSubjectAlternativeName(host.hostName).build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val authorized = request.getHeader("Authorization") == "Bearer $token"
                return when {
                    request.path == "/api/health" -> MockResponse().setBody("""{"ok":true}""")
                    !authorized -> MockResponse().setResponseCode(401)
                    request.path == "/api/sellers" -> MockResponse().setBody("[]")
                    request.path == "/api/lectopa/scan" && request.method == "POST" -> {
                        scans += lectopaJson.decodeFromString(ScanBody.serializer(), request.body.readUtf8()).code
                        MockResponse().setBody("""{"ok":true}""")
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(host, port)
    }

    override fun close() = server.shutdown()
}
