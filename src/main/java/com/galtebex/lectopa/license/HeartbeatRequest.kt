/*
 * Heartbeat payload whose SerialName annotations map camelCase properties onto snake_case JSON
 * keys.
 */
package com.galtebex.lectopa.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatRequest(
    @SerialName("scan_count_today") val scanCountToday: Int,
    val version: String,
    @SerialName("uptime_sec") val uptimeSec: Long,
)
