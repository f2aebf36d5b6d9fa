@file:JvmName("ScanViewModelKt")

package com.galtebex.lectopa.ui.viewmodel

/**
 * Each subtype is copied separately because copy is defined per data class; the UI state type is
 * preserved.
 */
internal fun ScanUiState.incCount(): ScanUiState = when (this) {
    is ScanUiState.Idle         -> copy(scanCount = scanCount + 1)
    is ScanUiState.Disconnected -> copy(scanCount = scanCount + 1)
    is ScanUiState.Connected    -> copy(scanCount = scanCount + 1)
}

/**
 * Replaces only the last result and keeps the count and connection state unchanged.
 */
internal fun ScanUiState.withResult(r: InjectResult): ScanUiState = when (this) {
    is ScanUiState.Idle         -> copy(lastResult = r)
    is ScanUiState.Disconnected -> copy(lastResult = r)
    is ScanUiState.Connected    -> copy(lastResult = r)
}
