package com.galtebex.lectopa.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Acknowledges a scan.
 *
 * @property latencyMs Optional latency in milliseconds.
 */
@Serializable
@SerialName("scan_ack")
data class ScanAckMessage(
    val seq: Long,
    val injected: Boolean,
    @SerialName("latency_ms") val latencyMs: Int? = null,
) : LectopaMessage {
    override val type: String
        get() = "scan_ack"
}
