/*
 * Manifest decoded with kotlinx.serialization: an absent component entry decodes as null, absent
 * announcements as an empty list, and helper keys use snake_case names.
 */
package com.galtebex.lectopa.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VersionManifest(
    val phone: ComponentVersion? = null,
    @SerialName("helper_pc") val helperPc: ComponentVersion? = null,
    @SerialName("helper_tablet") val helperTablet: ComponentVersion? = null,
    val announcements: List<Announcement> = emptyList(),
)
