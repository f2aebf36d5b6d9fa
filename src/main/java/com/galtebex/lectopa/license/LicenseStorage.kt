/*
 * Keeps one license record and a heartbeat time in SharedPreferences, encrypted when possible;
 * instances come only from create. Every getter reads the preferences on each access, so it
 * reflects the latest save, recordHeartbeat or clear without caching.
 */
package com.galtebex.lectopa.license

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Persists the license token, SKU, code, issue time and last heartbeat in encrypted prefs. */
class LicenseStorage private constructor(private val prefs: SharedPreferences) {

    val token: String? get() = prefs.getString(KEY_TOKEN, null)
    val sku: String? get() = prefs.getString(KEY_SKU, null)
    val code: String? get() = prefs.getString(KEY_CODE, null)
    /**
     * An absent key reads as 0, so after clear both timestamps report 0 rather than null.
     */
    val issuedAt: Long get() = prefs.getLong(KEY_ISSUED_AT, 0L)
    val lastHeartbeatAt: Long get() = prefs.getLong(KEY_LAST_HB, 0L)

    fun save(token: String, sku: String, code: String, issuedAt: Long) {
        // All four values go through one editor and one apply, so they are written together; apply
        // updates memory at once and writes to disk later.
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_SKU, sku)
            .putString(KEY_CODE, code)
            .putLong(KEY_ISSUED_AT, issuedAt)
            .apply()
    }

    fun recordHeartbeat(nowMs: Long = System.currentTimeMillis()) {
        prefs.edit().putLong(KEY_LAST_HB, nowMs).apply()
    }

    fun clear() {
        // Removes every key in the file, including the heartbeat time, not just the license
        // fields.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val FILE = "lectopa_secrets"
        private const val KEY_TOKEN = "token"
        private const val KEY_SKU = "sku"
        private const val KEY_CODE = "code"
        private const val KEY_ISSUED_AT = "issued_at"
        private const val KEY_LAST_HB = "last_heartbeat"

        fun create(context: Context): LicenseStorage {
            // Key creation and encrypted preference creation both sit inside the try, so a failure
            // in either leads to the fallback.
            val prefs = try {
                val master = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context, FILE, master,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (_: Throwable) {
                // Falls back to plain private prefs if encrypted prefs can't be created.
                context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            }
            return LicenseStorage(prefs)
        }
    }
}
