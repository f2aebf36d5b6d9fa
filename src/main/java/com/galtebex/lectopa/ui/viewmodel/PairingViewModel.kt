/*
 * Drives the pairing screen through one StateFlow. It starts either a bridge connect from a
 * scanned QR payload or a Pana POS pair call, then maps the outcome to a PairingUiState. Both
 * entry points share the started flag, so only one attempt runs at a time. The flag is cleared on
 * failure or by dismissError, which lets the screen accept another code. Outcomes are collected
 * inside viewModelScope coroutines, so they stop when the ViewModel is cleared.
 */
package com.galtebex.lectopa.ui.viewmodel

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galtebex.lectopa.panapos.PanaposMode
import com.galtebex.lectopa.panapos.PanaposTarget
import com.galtebex.lectopa.panapos.PushResult
import com.galtebex.lectopa.protocol.PairingQrPayload
import com.galtebex.lectopa.sync.BridgeConnection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Owns the connect handshake for a scanned pairing QR or a Pana POS target.
 *
 *  - [PairingUiState.Scanning]   → waiting for a code, connection idle.
 *  - [PairingUiState.Connecting] → handshake in flight.
 *  - [PairingUiState.Paired]     → bridge connection established.
 *  - [PairingUiState.PairedPanapos] → Pana POS pairing succeeded.
 *  - [PairingUiState.Error] / [PairingUiState.Expired] → failure.
 */
class PairingViewModel : ViewModel() {

    private val _state = MutableStateFlow<PairingUiState>(PairingUiState.Scanning)
    val state: StateFlow<PairingUiState> = _state.asStateFlow()

    /** Guards against double-processing while a connect is in flight. */
    @Volatile
    private var started = false

    /** Called on QR decode. No-op once a connection is already being attempted. */
    fun onPairingPayload(payload: PairingQrPayload) {
        // Drops repeated decodes of the same or another QR code while an attempt is already
        // active.
        if (started) return

        // isExpired is given epoch seconds, so milliseconds are divided by 1000; for example,
        // 1500123 ms becomes 1500 s.
        val nowS = System.currentTimeMillis() / 1000
        // An expired code leaves started false, so scanning goes on and a fresh code can still be
        // processed.
        if (payload.isExpired(nowS)) {
            _state.value = PairingUiState.Expired
            return
        }

        started = true
        _state.value = PairingUiState.Connecting

        // trim drops the joining space when either Build field is empty.
        val name = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        BridgeConnection.connect(payload, name)

        // Wait for the bridge's first terminal state and map it to ours.
        viewModelScope.launch {
            // first suspends through any intermediate bridge states and resumes with the first
            // Connected or Failed value, then stops collecting.
            val result = BridgeConnection.state.first {
                it is BridgeConnection.BridgeState.Connected || it is BridgeConnection.BridgeState.Failed
            }
            // Only the two branches below can run, because the predicate above admits nothing
            // else.
            when (result) {
                is BridgeConnection.BridgeState.Connected ->
                    _state.value = PairingUiState.Paired(payload, result.helperName)
                is BridgeConnection.BridgeState.Failed -> {
                    // Clearing started after a failure lets the next scanned code begin a new
                    // attempt; on success it stays set.
                    _state.value = PairingUiState.Error(result.reason)
                    started = false
                }
                else -> {}
            }
        }
    }

    /** Pairs with a Pana POS target. No-op once a connection is already being attempted. */
    fun onPanaposTarget(target: PanaposTarget) {
        if (started) return

        started = true
        _state.value = PairingUiState.Connecting

        viewModelScope.launch {
            // Each PushResult becomes an error key for the UI, and any unlisted result falls back
            // to panapos_generic; on Ok the label comes from PanaposMode.targetLabel, or the
            // target host when that is null.
            when (PanaposMode.pair(target)) {
                is PushResult.Ok ->
                    _state.value = PairingUiState.PairedPanapos(PanaposMode.targetLabel ?: target.host)
                is PushResult.Unauthorized -> fail("panapos_token")
                is PushResult.NoNetwork -> fail("bridge_unreachable")
                is PushResult.CertMismatch -> fail("panapos_cert")
                else -> fail("panapos_generic")
            }
        }
    }

    /**
     * Shared failure path for the Pana POS flow; it resets started in the same way as the bridge
     * failure branch.
     */
    private fun fail(reason: String) {
        _state.value = PairingUiState.Error(reason)
        started = false
    }

    /**
     * Sets Expired without touching started.
     */
    fun onExpired() {
        _state.value = PairingUiState.Expired
    }

    /** Reset to scanning so the user can try another QR code. */
    fun dismissError() {
        // started is cleared before the state returns to Scanning, so a code decoded as soon as
        // scanning resumes is accepted.
        started = false
        _state.value = PairingUiState.Scanning
    }
}
