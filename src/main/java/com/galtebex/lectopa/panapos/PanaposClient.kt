/*
 * Sends bearer-token HTTPS requests to a PanaPOS target and turns each outcome into a PushResult.
 * verifyToken and pushScan build their requests on the IO dispatcher and pass them to execute,
 * which maps HTTP status codes and TLS or I/O exceptions to result cases. One OkHttpClient is
 * built at construction, with a pin-checking trust manager only when a pin is given. The
 * companion's captureFingerprint probes a server through a capturing trust manager, so a
 * fingerprint can be read before a pinned client is created.
 */
package com.galtebex.lectopa.panapos

import com.galtebex.lectopa.protocol.lectopaJson
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTPS client to PanaPOS.
 *
 * TLS:
 * - If [pinnedSha256] is provided: CA validation is skipped and the
 *   server certificate is checked against the SHA-256 pin instead.
 * - If null: default certificate validation applies;
 *   [Companion.captureFingerprint] reads a server's fingerprint.
 */
class PanaposClient(
    private val target: PanaposTarget,
    pinnedSha256: String? = null
) {
    private val jsonMt = "application/json; charset=utf-8".toMediaType()

    /**
     * Built once in the constructor, so the pin, or its absence, holds for the whole life of this
     * instance.
     */
    private val http: OkHttpClient = build(pinnedSha256)

    suspend fun verifyToken(): PushResult = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("${target.baseUrl()}/api/sellers")
            .addHeader("Authorization", "Bearer ${target.token}")
            .get()
            .build()
        execute(req)
    }

    suspend fun pushScan(code: String): PushResult = withContext(Dispatchers.IO) {
        // The scan code is wrapped in ScanBody and sent as a UTF-8 JSON body.
        val body = lectopaJson.encodeToString(ScanBody.serializer(), ScanBody(code))
            .toRequestBody(jsonMt)
        val req = Request.Builder()
            .url("${target.baseUrl()}/api/lectopa/scan")
            .addHeader("Authorization", "Bearer ${target.token}")
            .post(body)
            .build()
        execute(req)
    }

    private fun execute(req: Request): PushResult {
        return try {
            // use closes the response, including on the mapped error paths where the body is never
            // read.
            http.newCall(req).execute().use { resp ->
                val code = resp.code
                // isSuccessful (2xx) is tested first. For example, 401 gives Unauthorized, while
                // 404 falls through to Unknown(404, body).
                when {
                    resp.isSuccessful -> PushResult.Ok
                    code == 401 -> PushResult.Unauthorized
                    code == 403 -> PushResult.ModuleRequired
                    code == 503 -> PushResult.NotReady
                    else        -> PushResult.Unknown(code, resp.body?.string().orEmpty())
                }
            }
        } catch (e: SSLPeerUnverifiedException) {
            // Both SSL exceptions are subclasses of IOException, so they must be caught before it,
            // or they would all become NoNetwork.
            PushResult.CertMismatch
        } catch (e: SSLHandshakeException) {
            // Handshake failures mentioning the pin count as a certificate mismatch
            if (e.message?.contains("pinned", ignoreCase = true) == true) PushResult.CertMismatch
            else PushResult.NoNetwork
        } catch (e: IOException) {
            PushResult.NoNetwork
        } catch (e: Throwable) {
            // -1 marks a failure with no HTTP status.
            PushResult.Unknown(-1, e.message ?: "")
        }
    }

    private fun build(pinned: String?): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
        // With no pin, the builder keeps its default trust and hostname checks.
        if (pinned != null) {
            val pinnedTm = PinnedTrustManager(pinned)
            builder.sslSocketFactory(socketFactory(pinnedTm), pinnedTm)
            builder.hostnameVerifier { _, _ -> true }   // the pin replaces hostname checks
        }
        return builder.build()
    }

    companion object {
        /**
         * Six seconds each for connect and read, in both the pinned and the probe clients.
         */
        private const val TIMEOUT_SEC = 6L

        /** Probe the cert and return the SHA-256 fingerprint without pinning. */
        suspend fun captureFingerprint(target: PanaposTarget): String = withContext(Dispatchers.IO) {
            val capture = CapturingTrustManager()
            val insecure = OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .sslSocketFactory(socketFactory(capture), capture)
                .hostnameVerifier { _, _ -> true }
                .build()
            val req = Request.Builder()
                .url("${target.baseUrl()}/api/health")
                .get()
                .build()
            try {
                // The response is closed at once, because only the TLS handshake matters here.
                insecure.newCall(req).execute().close()
            } catch (_: Throwable) {
                // Even failures still populate the capture
            }
            capture.fingerprint
        }

        private fun socketFactory(tm: X509TrustManager): SSLSocketFactory =
            SSLContext.getInstance("TLS").apply {
                // Null key managers mean no client certificate is offered, and only the given
                // trust manager judges the server.
                init(null, arrayOf(tm), SecureRandom())
            }.socketFactory

        internal fun sha256Hex(cert: X509Certificate): String {
            val d = MessageDigest.getInstance("SHA-256")
            // Hashes the DER-encoded certificate and writes each byte as two lowercase hex digits,
            // so 0x0A becomes "0a" and the 32-byte digest becomes 64 characters with no
            // separators.
            return d.digest(cert.encoded).joinToString("") { "%02x".format(it) }
        }
    }
}
