/*
 * Keeps the phone keypair, the paired bridge's host, port, key and name, and the two scan toggles,
 * each property reading or writing its own key in one private preferences file. init must run
 * first: prefs and appContext are lateinit, so any earlier access throws. Setters use apply, so
 * writes reach disk asynchronously. isPaired and clearPairing work only over these stored keys.
 */
package com.galtebex.lectopa.sync

import android.content.Context
import android.content.SharedPreferences
import com.galtebex.lectopa.BuildConfig

/**
 * Persisted pairing state: the keypair, the paired bridge's identity (host + port + pubkey),
 * and a few user prefs (sound/vibrate). Backed by SharedPreferences with regular (non-encrypted)
 * storage.
 */
object BridgePrefs {
    private const val FILE = "lectopa_bridge"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    @Volatile
    lateinit var appContext: Context
        private set

    var phonePrivB64: String?
        get() = prefs.getString("phone_priv", null)
        set(v) { prefs.edit().putString("phone_priv", v).apply() }

    var phonePubB64: String?
        get() = prefs.getString("phone_pub", null)
        set(v) { prefs.edit().putString("phone_pub", v).apply() }

    var helperHost: String?
        get() = prefs.getString("helper_host", null)
        set(v) { prefs.edit().putString("helper_host", v).apply() }

    /**
     * Unset or cleared, this yields BuildConfig.WS_PORT, which is why isPaired does not test it.
     */
    var helperPort: Int
        get() = prefs.getInt("helper_port", BuildConfig.WS_PORT)
        set(v) { prefs.edit().putInt("helper_port", v).apply() }

    var helperPubB64: String?
        get() = prefs.getString("helper_pub", null)
        set(v) { prefs.edit().putString("helper_pub", v).apply() }

    var helperName: String?
        get() = prefs.getString("helper_name", null)
        set(v) { prefs.edit().putString("helper_name", v).apply() }

    var scanSound: Boolean
        get() = prefs.getBoolean("scan_sound", true)
        set(v) { prefs.edit().putBoolean("scan_sound", v).apply() }

    var scanVibration: Boolean
        get() = prefs.getBoolean("scan_vibration", true)
        set(v) { prefs.edit().putBoolean("scan_vibration", v).apply() }

    fun isPaired(): Boolean = helperHost != null && helperPubB64 != null && phonePrivB64 != null

    /**
     * The phone keypair and both scan toggles are left in place, so afterwards isPaired is false
     * while phonePrivB64 is still set.
     */
    fun clearPairing() {
        prefs.edit()
            .remove("helper_host").remove("helper_port")
            .remove("helper_pub").remove("helper_name")
            .apply()
    }
}
