/*
 * A keepalive message with a single Long timestamp `ts`, registered under the serial name
 * "heartbeat".
 */
package com.galtebex.lectopa.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Liveness keepalive carrying a timestamp `ts`.
 */
@SerialName("heartbeat")
@Serializable
data class HeartbeatMessage(
    val ts: Long,
) : LectopaMessage {
    override val type: String get() = "heartbeat"
}
