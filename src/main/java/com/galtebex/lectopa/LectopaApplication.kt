/*
 * Handles process startup: it initialises both preference stores, starts Panapos mode when it is
 * active, creates the scanner notification channel, then ties the scanner foreground service to
 * the bridge connection state. A coroutine on an application-lifetime scope collects
 * BridgeConnection.state and starts or stops ScannerService. The serviceStarted flag stops
 * repeated Connected emissions from launching the service twice. Screen-on broadcasts and newly
 * available internet-capable networks both call BridgeConnection.pokeReconnect.
 */
package com.galtebex.lectopa

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.galtebex.lectopa.panapos.PanaposMode
import com.galtebex.lectopa.panapos.PanaposPrefs
import com.galtebex.lectopa.sync.BridgeConnection
import com.galtebex.lectopa.sync.BridgePrefs
import com.galtebex.lectopa.sync.ScannerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class LectopaApplication : Application() {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; nothing here cancels
     * the scope, so the collector lives as long as the process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Volatile because it is read and written from the Default dispatcher thread that runs the
     * collector.
     */
    @Volatile private var serviceStarted: Boolean = false

    override fun onCreate() {
        super.onCreate()
        // The stores are initialised first so that the Panapos check and bridge observer below run
        // after setup.
        BridgePrefs.init(this)
        PanaposPrefs.init(this) // optional Panapos integration
        if (PanaposMode.isActive()) PanaposMode.start()
        // The channel is created before the observer is launched, so a channel with
        // ScannerService.CHANNEL_ID already exists by the time the service can first start.
        createNotificationChannel()
        // The foreground service is not started here; it is started only
        // on observed BridgeState.Connected.
        observeBridgeForService()
        // Reconnect when the screen turns on and when a network becomes
        // available.
        registerReconnectTriggers()
    }

    private fun registerReconnectTriggers() {
        registerReceiver(object : BroadcastReceiver() {
            // The receiver is registered in code, since ACTION_SCREEN_ON is not delivered to
            // receivers declared in the manifest.
            override fun onReceive(c: Context, i: Intent) = BridgeConnection.pokeReconnect()
        }, IntentFilter(Intent.ACTION_SCREEN_ON))
        try {
            getSystemService(ConnectivityManager::class.java)
                ?.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    object : ConnectivityManager.NetworkCallback() {
                        // onAvailable can fire once for each matching network, so several
                        // reconnect pokes may arrive close together.
                        override fun onAvailable(network: Network) = BridgeConnection.pokeReconnect()
                    })
        } catch (_: Throwable) {
            // Network callback registration is best-effort.
        }
    }

    private fun observeBridgeForService() {
        appScope.launch {
            // Each emitted state leads to a start, a stop or no action.
            BridgeConnection.state.collect { bridgeState ->
                when (bridgeState) {
                    is BridgeConnection.BridgeState.Connected -> startScannerService(bridgeState.helperName)
                    is BridgeConnection.BridgeState.Failed -> stopScannerService()
                    // Only an explicit unpair stops the service; other
                    // disconnects keep it running.
                    is BridgeConnection.BridgeState.Disconnected ->
                        if (bridgeState.reason == "unpair") stopScannerService()
                    else -> Unit
                }
            }
        }
    }

    private fun startScannerService(bridgeName: String) {
        // A second Connected, for example after a reconnect with no unpair, returns here while the
        // service is still marked as started.
        if (serviceStarted) return
        val intent = Intent(this, ScannerService::class.java).putExtra(ScannerService.EXTRA_BRIDGE_NAME, bridgeName)
        try {
            // From API 26 (O), starting a service from the background requires
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
            serviceStarted = true
        } catch (_: Throwable) {
            // Leave serviceStarted false so the next Connected can retry.
        }
    }

    private fun stopScannerService() {
        // The flag is cleared before stopService, so even a stop that throws lets the next
        // Connected start the service again.
        serviceStarted = false
        try { stopService(Intent(this, ScannerService::class.java)) } catch (_: Throwable) {}
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            ScannerService.CHANNEL_ID,
            getString(R.string.service_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply { description = getString(R.string.service_channel_description) }
        nm.createNotificationChannel(channel)
    }
}
