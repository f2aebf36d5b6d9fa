package com.galtebex.lectopa.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A scanned payload (code and its format) with timestamp and sequence number.
 */
@Serializable
@SerialName("scan")
data class ScanMessage(
    val code: String,
    val format: String,
    val ts: Long,
    val seq: Long,
) : LectopaMessage {
    /**
     * Mirrors the "scan" serial name, so the type field and the polymorphic discriminator stay in
     * step; change both together.
     */
    override val type: String get() = "scan"
}
