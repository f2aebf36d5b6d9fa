/*
 * Scanned barcodes are forwarded to one of two delivery paths and the outcome is turned into a UI
 * state of connection status, scan count and last result. The path is chosen once, when the view
 * model is built. In PANAPOS mode the state is set to Connected at once, and each push outcome
 * updates the result and the error flow. Otherwise bridge connection changes are mapped onto the
 * three UI states, and bridge outcomes set the last result. Every state change carries scanCount
 * and lastResult forward.
 */
package com.galtebex.lectopa.ui.viewmodel

import android.os.Build

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galtebex.lectopa.panapos.PanaposMode
import com.galtebex.lectopa.panapos.PushResult
import com.galtebex.lectopa.sync.BridgeConnection
import com.galtebex.lectopa.sync.BridgePrefs

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the scan counter + last-result state and mirrors the
 * [BridgeConnection] or [PanaposMode] state to the UI.
 */
class ScanViewModel : ViewModel() {

    private val _state = MutableStateFlow<ScanUiState>(ScanUiState.Idle())
    val state: StateFlow<ScanUiState> = _state.asStateFlow()

    /** Non-null when the last PANAPOS push did not succeed. */
    private val _panaposError = MutableStateFlow<PushResult?>(null)
    val panaposError: StateFlow<PushResult?> = _panaposError.asStateFlow()

    /**
     * Read only once, so a mode change later does not reroute this view model's scans.
     */
    val isPanapos = PanaposMode.isActive()

    init {
        if (isPanapos) {
            initPanapos()
        } else {
            initBridge()
        }
    }

    private fun initPanapos() {
        PanaposMode.start()

        // A null target label falls back to "PANAPOS", so the status always has a name.
        _state.value = ScanUiState.Connected(
            bridgeName = PanaposMode.targetLabel ?: "PANAPOS",
        )

        viewModelScope.launch {
            PanaposMode.outcomes.collect { result ->
                val ok = result is PushResult.Ok
                // Any Ok clears the earlier error, and any other result replaces it.
                _panaposError.value = if (ok) null else result
                _state.update { it.withResult(if (ok) InjectResult.OK else InjectResult.FAILED) }
            }
        }
    }

    private fun initBridge() {
        // Reconnecting only from Idle means a view model created during Connecting or Handshaking
        // does not start a second attempt.
        if (BridgePrefs.isPaired() &&
            BridgeConnection.state.value is BridgeConnection.BridgeState.Idle
        ) {
            // The trim drops the edge space left when one part is blank: a blank manufacturer with
            // model "X" gives "X".
            val name = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            BridgeConnection.reconnect(name)
        }

        viewModelScope.launch {
            BridgeConnection.state.collect { bridge ->
                _state.update { s ->
                    when (bridge) {
                        is BridgeConnection.BridgeState.Connected ->
                            ScanUiState.Connected(bridge.helperName, s.scanCount, s.lastResult)

                        // In-progress bridge states are shown as Idle; only Disconnected and
                        // Failed show Disconnected.
                        BridgeConnection.BridgeState.Handshaking,
                        BridgeConnection.BridgeState.Connecting,
                        BridgeConnection.BridgeState.Idle ->
                            ScanUiState.Idle(s.scanCount, s.lastResult)

                        is BridgeConnection.BridgeState.Disconnected,
                        is BridgeConnection.BridgeState.Failed ->
                            ScanUiState.Disconnected(s.scanCount, s.lastResult)
                    }
                }
            }
        }

        viewModelScope.launch {
            BridgeConnection.outcomes.collect { outcome ->
                _state.update { it.withResult(if (outcome.ok) InjectResult.OK else InjectResult.FAILED) }
            }
        }
    }

    fun onBarcode(code: String, format: String) {
        if (isPanapos) PanaposMode.submitScan(code) else BridgeConnection.submitScan(code, format)
        // Counted when submitted, whatever the outcome, which arrives later through the outcomes
        // flows.
        _state.update { it.incCount() }
    }
}

/**
 * Each subtype needs its own branch because copy belongs to each subtype, not to ScanUiState.
 */
internal fun ScanUiState.incCount(): ScanUiState = when (this) {
    is ScanUiState.Idle         -> copy(scanCount = scanCount + 1)
    is ScanUiState.Disconnected -> copy(scanCount = scanCount + 1)
    is ScanUiState.Connected    -> copy(scanCount = scanCount + 1)
}

internal fun ScanUiState.withResult(r: InjectResult): ScanUiState = when (this) {
    is ScanUiState.Idle         -> copy(lastResult = r)
    is ScanUiState.Disconnected -> copy(lastResult = r)
    is ScanUiState.Connected    -> copy(lastResult = r)
}
