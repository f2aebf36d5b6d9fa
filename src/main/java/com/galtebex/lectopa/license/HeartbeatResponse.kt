/*
 * Heartbeat reply whose still_valid and next_check JSON keys map onto camelCase properties.
 */
package com.galtebex.lectopa.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
    val ok: Boolean,
    @SerialName("still_valid") val stillValid: Boolean,
    @SerialName("next_check") val nextCheck: Long,
)
