/*
 * Four states the UI can show; Connected may lack a bridge name, and Disconnected says whether a
 * retry follows.
 */
package com.galtebex.lectopa.sync

/**
 * Minimal connection state for the UI.
 */
sealed class ConnectionState {
    data object Idle : ConnectionState()
    data object Connecting : ConnectionState()
    data class Connected(val bridgeName: String?) : ConnectionState()
    data class Disconnected(val reason: String, val willRetry: Boolean) : ConnectionState()
}
