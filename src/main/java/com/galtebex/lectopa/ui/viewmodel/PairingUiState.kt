package com.galtebex.lectopa.ui.viewmodel

import com.galtebex.lectopa.protocol.PairingQrPayload

sealed interface PairingUiState {
    data object Idle : PairingUiState
    data object Scanning : PairingUiState
    data object Connecting : PairingUiState
    /** Emparejado con un helper a partir del QR. */
    data class Paired(val payload: PairingQrPayload, val helperName: String) : PairingUiState
    /** Emparejado con PaNaPOS. */
    data class PairedPanapos(val label: String) : PairingUiState
    /**
     * Carries the message text to show to the user.
     */
    data class Error(val message: String) : PairingUiState
    /**
     * A separate state from Error, so the UI can handle expiry apart from other failures.
     */
    data object Expired : PairingUiState
}
