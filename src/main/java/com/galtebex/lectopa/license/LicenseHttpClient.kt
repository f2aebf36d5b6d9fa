/*
 * Sends license activation, heartbeat and verification calls to the license API and turns each
 * outcome into a sealed result rather than letting exceptions escape. Each suspend method encodes
 * its request with lectopaJson and runs a blocking OkHttp call on Dispatchers.IO. It reads the
 * whole body as text, then picks a result by status code. Heartbeat and verify send the caller's
 * token as a Bearer header, while activate sends none.
 */
package com.galtebex.lectopa.license

import com.galtebex.lectopa.protocol.lectopaJson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * License API client.
 *
 * Activate: 2xx = [ActivationResult.Ok].
 * 4xx = [ActivationResult.Rejected] with the parsed error code, or "UNKNOWN" if the body can't be parsed.
 * Other codes = [ActivationResult.Unknown]; I/O failures = [ActivationResult.NoNetwork].
 */
class LicenseHttpClient(
    private val baseUrl: String,                // API root; "/activate", "/heartbeat", "/verify" are appended
    private val http: OkHttpClient = defaultClient(),
) {
    private val jsonMt = "application/json; charset=utf-8".toMediaType()

    /**
     * A 2xx body that fails to decode as ActivateResponseOk throws and lands in the Throwable
     * branch, giving Unknown(-1, message) rather than Ok.
     */
    suspend fun activate(req: ActivateRequest): ActivationResult = withContext(Dispatchers.IO) {
        val body = lectopaJson.encodeToString(ActivateRequest.serializer(), req).toRequestBody(jsonMt)
        val request = Request.Builder()
            .url("$baseUrl/activate")
            .post(body)
            .build()

        try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                when {
                    response.isSuccessful -> {
                        val ok = lectopaJson.decodeFromString(ActivateResponseOk.serializer(), text)
                        ActivationResult.Ok(ok)
                    }
                    response.code in 400..499 -> {
                        // runCatching keeps a malformed 4xx body out of the outer catch, so a 404
                        // with an HTML body still yields Rejected("UNKNOWN").
                        val err = runCatching {
                            lectopaJson.decodeFromString(ActivateResponseErr.serializer(), text)
                        }.getOrNull()
                        ActivationResult.Rejected(err?.error ?: "UNKNOWN")
                    }
                    else -> ActivationResult.Unknown(response.code, text)
                }
            }
        } catch (e: IOException) {
            // Connection failures and the 8-second timeouts from defaultClient arrive as
            // IOException and count as offline, not as a server answer.
            ActivationResult.NoNetwork
        } catch (e: Throwable) {
            ActivationResult.Unknown(-1, e.message.orEmpty())
        }
    }

    suspend fun heartbeat(token: String, req: HeartbeatRequest): HeartbeatResult = withContext(Dispatchers.IO) {
        val body = lectopaJson.encodeToString(HeartbeatRequest.serializer(), req).toRequestBody(jsonMt)
        val request = Request.Builder()
            .url("$baseUrl/heartbeat")
            .addHeader("Authorization", "Bearer $token")
            .post(body)
            .build()

        try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // Every non-2xx code goes to Rejected with the raw body, and unlike activate no
                // error body is parsed.
                if (response.isSuccessful) {
                    HeartbeatResult.Ok(lectopaJson.decodeFromString(HeartbeatResponse.serializer(), text))
                } else {
                    HeartbeatResult.Rejected(response.code, text)
                }
            }
        } catch (e: IOException) {
            HeartbeatResult.NoNetwork
        } catch (e: Throwable) {
            HeartbeatResult.Rejected(-1, e.message.orEmpty())
        }
    }

    suspend fun verify(token: String): VerifyResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/verify")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()

        try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // Only 2xx and 403 are decoded, so a 401 or 500 returns Unknown with its code and
                // text, and an undecodable 403 body becomes Unknown(-1, message).
                when {
                    response.isSuccessful || response.code == 403 -> {
                        // a 403 is also parsed as a VerifyResponse body
                        VerifyResult.Resolved(lectopaJson.decodeFromString(VerifyResponse.serializer(), text))
                    }
                    else -> VerifyResult.Unknown(response.code, text)
                }
            }
        } catch (e: IOException) {
            VerifyResult.NoNetwork
        } catch (e: Throwable) {
            VerifyResult.Unknown(-1, e.message.orEmpty())
        }
    }

    companion object {
        /**
         * Used when no client is injected, and it caps how long each call waits to connect and to
         * read.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }
}
