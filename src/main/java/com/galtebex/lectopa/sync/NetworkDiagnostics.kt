package com.galtebex.lectopa.sync

import android.content.Context
import android.net.ConnectivityManager
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Tells why a bridge could not be reached: no active network, a bridge port that still opens (the
 * bridge is there), or a network on which it can't be reached (e.g. Wi-Fi client isolation).
 * Blocking; call it off the main thread.
 */
object NetworkDiagnostics {
    enum class Result { NO_NETWORK, BRIDGE_REACHABLE, SUSPECTED_ISOLATION }

    private const val PROBE_TIMEOUT_MS = 3_000

    fun diagnose(context: Context, host: String, port: Int): Result {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        if (cm?.activeNetwork == null) return Result.NO_NETWORK
        return try {
            Socket().use { it.connect(InetSocketAddress(host, port), PROBE_TIMEOUT_MS) }
            Result.BRIDGE_REACHABLE
        } catch (_: IOException) {
            Result.SUSPECTED_ISOLATION
        }
    }
}
