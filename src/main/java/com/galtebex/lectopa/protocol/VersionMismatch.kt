package com.galtebex.lectopa.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Minimum required and current protocol versions.
 */
@Serializable
data class VersionMismatch(
    @SerialName("min_required") val minRequired: Int,
    val current: Int,
)
