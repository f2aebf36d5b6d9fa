/*
 * Carries scan output settings as a serializable message; any field missing from decoded input
 * takes the default shown.
 */
package com.galtebex.lectopa.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("config_push")
data class ConfigPushMessage(
    @SerialName("append_enter") val appendEnter: Boolean = true,
    @SerialName("append_tab") val appendTab: Boolean = false,
    val prefix: String = "",
    val suffix: String = "",
    @SerialName("scan_rate_limit") val scanRateLimit: Int = 0
) : LectopaMessage {
    override val type: String get() = "config_push"
}
