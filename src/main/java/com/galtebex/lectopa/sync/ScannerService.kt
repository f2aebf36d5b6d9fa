/*
 * Keeps the process in the foreground while a bridge connection is in use. Each start posts an
 * ongoing notification naming the bridge from the start intent, then takes a Wi-Fi lock and a
 * partial wake lock so the radio and CPU stay awake. The locks are created once and held until
 * onDestroy releases them, so later starts only post the notification again. START_STICKY asks the
 * system to recreate the service after killing it.
 */
package com.galtebex.lectopa.sync

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import com.galtebex.lectopa.R
import com.galtebex.lectopa.ui.MainActivity

class ScannerService : Service() {

    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, and a missing extra has the same effect, so the
        // notification then shows the dash placeholder.
        val bridgeName = intent?.getStringExtra(EXTRA_BRIDGE_NAME) ?: "—"
        val notification = buildNotification(bridgeName)
        startForegroundCompat(notification)
        acquireLocks()
        return START_STICKY
    }

    // Libera los locks al destruir el servicio.
    override fun onDestroy() {
        // Each release is checked with isHeld and wrapped in runCatching, so a failing release of
        // one lock does not stop the other release or super.onDestroy from running.
        runCatching { wifiLock?.let { if (it.isHeld) it.release() } }
        runCatching { wakeLock?.let { if (it.isHeld) it.release() } }
        wifiLock = null
        wakeLock = null
        super.onDestroy()
    }

    /**
     * The null checks mean repeated onStartCommand calls create no extra locks. With reference
     * counting off, the single release in onDestroy frees each lock.
     */
    private fun acquireLocks() {
        if (wifiLock == null) {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // From Android 10 the low-latency mode is used, and older releases use the deprecated
            // high-performance mode.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                WifiManager.WIFI_MODE_FULL_LOW_LATENCY else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
            wifiLock = wm.createWifiLock(mode, "lectopa:scanner-ws").apply {
                setReferenceCounted(false)
                acquire()
            }
        }
        if (wakeLock == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lectopa:scanner-ws").apply {
                setReferenceCounted(false)
                acquire()
            }
        }
    }

    private fun startForegroundCompat(n: Notification) {
        // From Android 14 the foreground service type is passed explicitly, here connected device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    private fun buildNotification(bridgeName: String): Notification {
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents from Android 12, and FLAG_UPDATE_CURRENT refreshes an existing intent
        // with request code 0.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.service_notification_title))
            .setContentText(getString(R.string.scan_connected, bridgeName))
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "lectopa_scanner"
        const val NOTIF_ID = 1001
        const val EXTRA_BRIDGE_NAME = "bridge_name"
        const val EXTRA_SCAN_COUNT = "scan_count"
    }
}
