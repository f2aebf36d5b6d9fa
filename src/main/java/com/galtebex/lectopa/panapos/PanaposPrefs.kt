/*
 * Keeps the pairing with the point-of-sale server in a private SharedPreferences file: host, port,
 * token and certificate fingerprint, each read from storage on every access. init must run before
 * any property or method, because p is lateinit and any earlier access throws
 * UninitializedPropertyAccessException.
 */
package com.galtebex.lectopa.panapos

import android.content.Context
import android.content.SharedPreferences

/** Persistencia del acoplamiento con PanaposPOS (SharedPreferences). */
object PanaposPrefs {
    private const val FILE = "lectopa_panapos"
    private lateinit var p: SharedPreferences

    fun init(context: Context) {
        p = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    var host: String?
        get() = p.getString("host", null)
        set(v) = p.edit().putString("host", v).apply()

    /**
     * When no port is stored, including after clear(), this returns 7443.
     */
    var port: Int
        get() = p.getInt("port", 7443)
        set(v) = p.edit().putInt("port", v).apply()

    var token: String?
        get() = p.getString("token", null)
        set(v) = p.edit().putString("token", v).apply()

    /** Huella SHA-256 del certificado, fijada al emparejar. */
    var certSha256: String?
        get() = p.getString("cert_sha256", null)
        set(v) = p.edit().putString("cert_sha256", v).apply()

    /** ¿Hay host y token guardados? (host+token = emparejado). */
    val isPaired: Boolean get() = host != null && token != null

    /**
     * Returns null unless both host and token are stored, so it never builds a target from half a
     * pairing.
     */
    fun target(): PanaposTarget? {
        val h = host ?: return null
        val t = token ?: return null
        return PanaposTarget(h, port, t)
    }

    /**
     * All four keys go into a single edit, so one apply commits them together.
     */
    fun save(target: PanaposTarget, fingerprint: String) {
        p.edit()
            .putString("host", target.host)
            .putInt("port", target.port)
            .putString("token", target.token)
            .putString("cert_sha256", fingerprint)
            .apply()
    }

    fun clear() {
        p.edit().remove("host").remove("port").remove("token").remove("cert_sha256").apply()
    }
}
