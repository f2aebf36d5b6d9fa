/*
 * Serializable limits read from snake_case JSON keys; any absent key leaves its field null.
 */
package com.galtebex.lectopa.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LicenseLimits(
    @SerialName("scans_per_day") val scansPerDay: Long? = null,
    @SerialName("max_pc") val maxPc: Int? = null,
    @SerialName("max_phone") val maxPhone: Int? = null,
)
