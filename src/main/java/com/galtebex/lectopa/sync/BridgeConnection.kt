/*
 * Keeps one pairing session with a helper on the local network and publishes its progress as a
 * state flow and scan results as a shared flow. Either connect, from a scanned pairing payload, or
 * reconnect, from the stored helper details, passes a 32-byte helper key to startSession.
 * startSession first tears down any previous session. It then opens the socket, waits up to twelve
 * seconds for it to connect and runs the handshake; only after that does it create the scan queue
 * and heartbeat in a fresh scope. Session state shared between these methods lives in
 * sessionScope, scanQueue and WsClient, and disconnect clears all three.
 */
package com.galtebex.lectopa.sync

import com.galtebex.lectopa.protocol.ConfigPushMessage
import com.galtebex.lectopa.protocol.ErrorMessage
import com.galtebex.lectopa.protocol.PairingQrPayload
import com.galtebex.lectopa.protocol.ScanAckMessage
import com.galtebex.lectopa.protocol.SessionOrchestrator
import com.galtebex.lectopa.protocol.X25519KeyPair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

/**
 * Process-wide façade tying together the WebSocket client, the
 * SessionOrchestrator handshake and the ScanQueue.
 */
object BridgeConnection {
    /**
     * Connecting, then Handshaking, then Connected is the normal path; Disconnected and Failed
     * carry a short reason code such as handshake_failed or no_network.
     */
    sealed interface BridgeState {
        data object Idle : BridgeState
        data object Connecting : BridgeState
        data object Handshaking : BridgeState
        data class Connected(val helperName: String) : BridgeState
        data class Disconnected(val reason: String) : BridgeState
        data class Failed(val reason: String) : BridgeState
    }

    private const val CONNECT_TIMEOUT_MS = 12_000L
    private const val PHONE_CLIENT_VERSION = "phone-1.0.0"

    private val _state = MutableStateFlow<BridgeState>(BridgeState.Idle)
    val state: StateFlow<BridgeState> = _state.asStateFlow()

    /**
     * With no replay and 64 extra slots, tryEmit succeeds until a slow collector lets 64 outcomes
     * pile up; outcomes past that are dropped.
     */
    private val _outcomes = MutableSharedFlow<ScanOutcome>(extraBufferCapacity = 64)
    val outcomes: SharedFlow<ScanOutcome> = _outcomes.asSharedFlow()

    private val ws = WsClient()
    /**
     * Null until a handshake succeeds and again after disconnect; the volatile read lets
     * submitScan and the acknowledgement collector see the current queue from any thread.
     */
    @Volatile private var scanQueue: ScanQueue? = null
    @Volatile private var sessionScope: CoroutineScope? = null

    /**
     * An undecodable or wrong-length helper key stops here with Failed("bad_helper_pub") before
     * any socket work.
     */
    fun connect(payload: PairingQrPayload, deviceName: String) {
        val helperPubBytes = payload.pub.decodeBase64()?.toByteArray() ?: run {
            _state.value = BridgeState.Failed("bad_helper_pub"); return
        }
        if (helperPubBytes.size != 32) {
            _state.value = BridgeState.Failed("bad_helper_pub"); return
        }
        startSession(
            host = payload.host, port = payload.port,
            helperPub = helperPubBytes, deviceName = deviceName,
            pairingToken = payload.token, persistHelper = true,
            helperNameHint = null,
        )
    }

    /**
     * Returns silently, leaving the state untouched, when there is no pairing or the stored host
     * or key is missing or not 32 bytes.
     */
    fun reconnect(deviceName: String) {
        if (!BridgePrefs.isPaired()) return
        val host = BridgePrefs.helperHost ?: return
        val port = BridgePrefs.helperPort
        val pubBytes = BridgePrefs.helperPubB64?.decodeBase64()?.toByteArray() ?: return
        if (pubBytes.size != 32) return
        startSession(
            host = host, port = port, helperPub = pubBytes, deviceName = deviceName,
            pairingToken = null, persistHelper = false, helperNameHint = BridgePrefs.helperName,
        )
    }

    /**
     * The stored pair is reused only when both halves decode to 32 bytes; otherwise a new pair
     * replaces both stored values, so a helper paired with the old key will not recognise the
     * phone.
     */
    private fun loadOrCreateKeyPair(): X25519KeyPair {
        val existingPriv = BridgePrefs.phonePrivB64?.decodeBase64()?.toByteArray()
        val existingPub = BridgePrefs.phonePubB64?.decodeBase64()?.toByteArray()
        if (existingPriv != null && existingPriv.size == 32 && existingPub != null && existingPub.size == 32) {
            return X25519KeyPair(privateKey = existingPriv, publicKey = existingPub)
        }
        val fresh = X25519KeyPair.generate()
        BridgePrefs.phonePrivB64 = fresh.privateKey.toByteString().base64()
        BridgePrefs.phonePubB64 = fresh.publicKey.toByteString().base64()
        return fresh
    }

    @Synchronized
    private fun startSession(
        host: String,
        port: Int,
        helperPub: ByteArray,
        deviceName: String,
        pairingToken: String?,
        persistHelper: Boolean,
        helperNameHint: String?,
    ) {
        // Cancels the old scope and stops the socket so no collector from an earlier session
        // writes state; a non-idle state briefly becomes Disconnected("reconnect") before
        // Connecting overwrites it.
        disconnect(reason = "reconnect")
        val keyPair = loadOrCreateKeyPair()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        sessionScope = scope
        ws.cipherRef.set(null)
        _state.value = BridgeState.Connecting

        scope.launch {
            // Acknowledgements that arrive before the queue exists find scanQueue null and are
            // dropped.
            ws.incoming.collect { message ->
                when (message) {
                    is ScanAckMessage -> scanQueue?.acknowledge(message.seq, message.injected, message.latencyMs)
                    is ConfigPushMessage -> Unit
                    is ErrorMessage -> Unit
                    else -> Unit
                }
            }
        }
        scope.launch {
            ws.state.collect { s ->
                if (s is ConnectionState.Disconnected && _state.value is BridgeState.Connected) {
                    _state.value = BridgeState.Disconnected(s.reason)
                }
                // A socket that WsClient's loop reopens comes up in plain text: the session is set
                // up again on it with the saved helper and no pairing token; queue and heartbeat
                // carry on with the new key.
                if (s is ConnectionState.Connected && _state.value is BridgeState.Disconnected) {
                    _state.value = BridgeState.Handshaking
                    val again = SessionOrchestrator(ws, PHONE_CLIENT_VERSION, keyPair, helperPub, deviceName, null).handshake()
                    if (again == null) {
                        _state.value = BridgeState.Failed("handshake_failed")
                        ws.stop()
                    } else {
                        _state.value = BridgeState.Connected(BridgePrefs.helperName ?: again.helperServerString)
                    }
                }
            }
        }

        // Both collectors are launched before the socket starts, so they see its first state
        // changes.
        ws.start(WsTransportConfig(host = host, port = port))

        scope.launch {
            val connected = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
                ws.state.first { it is ConnectionState.Connected }
            }
            // On timeout a network check chooses the failure reason, and the socket is stopped so
            // its loop does not keep retrying.
            if (connected == null) {
                val diag = NetworkDiagnostics.diagnose(BridgePrefs.appContext, host, port)
                _state.value = BridgeState.Failed(
                    when (diag) {
                        NetworkDiagnostics.Result.NO_NETWORK -> "no_network"
                        NetworkDiagnostics.Result.SUSPECTED_ISOLATION -> "isolation"
                        NetworkDiagnostics.Result.BRIDGE_REACHABLE -> "bridge_unreachable"
                    },
                )
                ws.stop()
                return@launch
            }

            _state.value = BridgeState.Handshaking
            val orchestrator = SessionOrchestrator(
                ws = ws,
                phoneClientVersion = PHONE_CLIENT_VERSION,
                phoneKeyPair = keyPair,
                helperPublicKey = helperPub,
                deviceName = deviceName,
                pairingToken = pairingToken,
            )
            val handshake = orchestrator.handshake()
            if (handshake == null) {
                _state.value = BridgeState.Failed("handshake_failed")
                ws.stop()
                return@launch
            }

            // Only a first pairing saves the helper details; reconnect sessions leave them as
            // stored.
            if (persistHelper) {
                BridgePrefs.helperHost = host
                BridgePrefs.helperPort = port
                BridgePrefs.helperPubB64 = helperPub.toByteString().base64()
                BridgePrefs.helperName = handshake.pairedHelperName ?: handshake.helperServerString
            }

            // The queue is created only after a successful handshake, so submitScan returns -1
            // until then.
            val queue = ScanQueue(send = { ws.send(it) })
            scanQueue = queue
            queue.start(scope)
            scope.launch {
                queue.outcomes.collect { _outcomes.tryEmit(it) }
            }
            HeartbeatPump(ws).start(scope)

            // On reconnect the stored helper name wins; on first pairing the name from the
            // handshake is used, falling back to the server string.
            val displayName = helperNameHint ?: handshake.pairedHelperName ?: handshake.helperServerString
            _state.value = BridgeState.Connected(displayName)
        }
    }

    /**
     * Returns -1 when no session is active; otherwise the value comes from ScanQueue.submit.
     */
    fun submitScan(code: String, format: String): Long = scanQueue?.submit(code, format) ?: -1L

    fun pokeReconnect() { ws.pokeReconnect() }

    /**
     * Shares the object's lock with startSession, so a teardown cannot interleave with session
     * setup.
     */
    @Synchronized
    fun disconnect(reason: String = "manual") {
        sessionScope?.cancel()
        sessionScope = null
        scanQueue = null
        ws.stop()
        ws.cipherRef.set(null)
        // Idle stays Idle so that a disconnect before any connection attempt reports nothing,
        // while Failed is replaced by Disconnected with the given reason.
        if (_state.value !is BridgeState.Idle) {
            _state.value = BridgeState.Disconnected(reason)
        }
    }
}
