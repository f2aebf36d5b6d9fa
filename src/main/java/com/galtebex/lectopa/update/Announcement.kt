/*
 * Holds one serializable message with a language, title, body and an until value.
 */
package com.galtebex.lectopa.update

import kotlinx.serialization.Serializable

@Serializable
data class Announcement(
    val lang: String,
    val title: String,
    val body: String,
    val until: Long,
)
