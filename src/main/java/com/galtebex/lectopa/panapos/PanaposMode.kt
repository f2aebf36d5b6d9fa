package com.galtebex.lectopa.panapos

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Modo "solo lector (HID) hacia cobro": reenvía cada código escaneado a PanaposPOS
 * por TLS, fijando la huella del certificado guardada al emparejar.
 */
object PanaposMode {

    /** Modo activo = hay emparejamiento (host/token). */
    fun isActive() = PanaposPrefs.isPaired

    /**
     * Port 443 is left out of the label, the same way baseUrl() leaves it out of the URL.
     */
    val targetLabel: String?
        get() = PanaposPrefs.target()?.let {
            if (it.port == 443) it.host else "${it.host}:${it.port}"
        }

    /**
     * SupervisorJob keeps the scope usable after the worker is cancelled by unpair(), so a later
     * start() can launch a new one.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The queue is unlimited, so trySend() never drops a scan for lack of space. Codes are kept
     * across unpair() and sent by the next worker.
     */
    private val queue  = Channel<String>(capacity = Channel.UNLIMITED)
    /**
     * With no collector, emitted results are lost. If collectors lag by more than 32 results,
     * emit() suspends the worker.
     */
    private val _outcomes = MutableSharedFlow<PushResult>(extraBufferCapacity = 32)
    val outcomes: SharedFlow<PushResult> = _outcomes.asSharedFlow()

    @Volatile private var client: PanaposClient? = null
    @Volatile private var worker: Job? = null

    /** Crea el cliente con el emparejamiento guardado y arranca el worker de envío
     *  si todavía no corre. */
    @Synchronized
    fun start() {
        // Synchronized, so pair() and a scan starting it at the same moment launch one worker.
        // Without a saved host and token, nothing is built and no worker is started.
        val t = PanaposPrefs.target() ?: return
        // The client is replaced on every call, even when the worker is already running, so new
        // pairing data takes effect.
        client = PanaposClient(t, PanaposPrefs.certSha256)
        if (worker?.isActive == true) return   // ya corre
        worker = scope.launch {
            for (code in queue) {
                // The client is read again for each code, so a replaced or cleared client applies
                // from the next scan on.
                val c = client
                // Without a client the scan is reported as NoNetwork.
                val r = if (c != null) c.pushScan(code)
                        else PushResult.NoNetwork
                _outcomes.emit(r)
            }
        }
    }

    /** Encola un código escaneado para enviarlo a PanaposPOS. */
    fun submitScan(code: String) {
        // Scans made while unpaired are dropped, not queued.
        if (!isActive()) return
        start()   // idempotente: no relanza el worker si ya corre
        queue.trySend(code)
    }

    /**
     * Prefs are cleared first, so isActive() is false before the worker stops.
     */
    fun unpair() {
        PanaposPrefs.clear(); worker?.cancel(); worker = null; client = null
    }

    /** Captura la huella del host y, si el token verifica (Ok), persiste y arranca. */
    suspend fun pair(target: PanaposTarget): PushResult {
        val fp = PanaposClient.captureFingerprint(target)
        // The token is checked against the fingerprint just captured, before anything is stored.
        val result = PanaposClient(target, fp).verifyToken()
        // Only an Ok result saves the pairing. On any other result the stored prefs stay as they
        // were.
        if (result is PushResult.Ok) {
            PanaposPrefs.save(target, fp)
            start()
        }
        return result
    }

}
