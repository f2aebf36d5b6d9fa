/*
 * Serialisable body for a licence activation request; three properties map to snake_case JSON
 * keys.
 */
package com.galtebex.lectopa.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActivateRequest(
    val code: String,
    @SerialName("device_type") val deviceType: String,
    val fingerprint: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("os_info") val osInfo: String,
)
