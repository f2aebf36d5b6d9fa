/*
 * Hashes device identifiers into a lowercase hex SHA-256 fingerprint and formats display name and
 * OS strings. compute joins ANDROID_ID, manufacturer, model and serial with pipes before hashing.
 */
package com.galtebex.lectopa.license

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/**
 * Computes a device fingerprint.
 *
 * SHA-256(ANDROID_ID | Build.MANUFACTURER | Build.MODEL | Build.SERIAL) as lowercase hex.
 */
object DeviceFingerprint {

    fun compute(context: Context): String {
        // runCatching plus the elvis fallback turn a thrown exception or a null into an empty
        // string, so hashing always proceeds.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }.getOrDefault("")
        val serial = runCatching { @Suppress("DEPRECATION") Build.SERIAL ?: "" }
            .getOrDefault("")

        val raw = "$androidId|${Build.MANUFACTURER}|${Build.MODEL}|$serial"
        return sha256Hex(raw.toByteArray(Charsets.UTF_8))
    }

    fun deviceDisplayName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    fun osInfoString(): String = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val sb = StringBuilder(digest.size * 2)
        // "%02x" pads each byte to two hex digits, so the 32-byte digest yields 64 characters.
        for (b in digest) sb.append("%02x".format(b))
        return sb.toString()
    }
}
