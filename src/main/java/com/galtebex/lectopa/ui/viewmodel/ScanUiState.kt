/*
 * Models the scan screen's states, each carrying a running scan count and the latest inject
 * result. The abstract properties let callers read both values without checking which state is
 * current.
 */
package com.galtebex.lectopa.ui.viewmodel

sealed class ScanUiState {
    data class Idle(
        override val scanCount: Int = 0,
        override val lastResult: InjectResult? = null,
    ) : ScanUiState()

    data class Connected(
        val bridgeName: String,
        override val scanCount: Int = 0,
        /** Latest inject result, if any. */
        override val lastResult: InjectResult? = null,
    ) : ScanUiState()

    data class Disconnected(
        override val scanCount: Int = 0,
        override val lastResult: InjectResult? = null,
    ) : ScanUiState()

    abstract val scanCount: Int
    abstract val lastResult: InjectResult?
}
