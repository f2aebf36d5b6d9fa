/*
 * Fetches a version manifest over HTTP on the IO dispatcher, decodes it and compares its phone
 * entry with the running version using SemVer. I/O errors, non-success responses, decode failures
 * and a missing phone entry all give UpToDate, and a required update outranks an available one.
 */
package com.galtebex.lectopa.update

import com.galtebex.lectopa.protocol.lectopaJson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Fetches version.json. On I/O or parse failure returns UpToDate. */
class UpdateChecker(
    private val versionJsonUrl: String,
    private val http: OkHttpClient = defaultClient()
) {
    suspend fun check(currentVersionName: String): UpdateState = withContext(Dispatchers.IO) {
        val body = try { fetch(versionJsonUrl) } catch (e: IOException) { return@withContext UpdateState.UpToDate }
        val manifest = try { lectopaJson.decodeFromString(VersionManifest.serializer(), body) }
                       catch (e: Throwable) { return@withContext UpdateState.UpToDate }
        val phone = manifest.phone ?: return@withContext UpdateState.UpToDate
        when {
            // Checked first, so current 1.2.0 with minSupported 1.3.0 gives UpdateRequired even
            // when latest is newer too.
            SemVer.compare(currentVersionName, phone.minSupported) < 0 -> UpdateState.UpdateRequired(phone.latest, phone.url)
            SemVer.compare(currentVersionName, phone.latest) < 0 -> UpdateState.UpdateAvailable(phone.latest, phone.url)
            else -> UpdateState.UpToDate
        }
    }

    private fun fetch(url: String): String {
        val req = Request.Builder().url(url).get().build()
        return http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            // A null body becomes an empty string, which fails decoding and yields UpToDate.
            resp.body?.string().orEmpty()
        }
    }

    companion object {
        /**
         * A connect or read timeout throws IOException, which check turns into UpToDate.
         */
        fun defaultClient() = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
    }
}
