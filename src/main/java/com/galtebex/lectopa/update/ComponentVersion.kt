/*
 * Describes one component's latest version, minimum supported version and URL; the JSON key
 * min_supported fills minSupported.
 */
package com.galtebex.lectopa.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ComponentVersion(
    val latest: String,
    @SerialName("min_supported") val minSupported: String,
    val url: String,
)
