/*
 * Error reply to an activation request, carrying an ok flag and an error message, deserialised
 * from JSON.
 */
package com.galtebex.lectopa.license

import kotlinx.serialization.Serializable

@Serializable
data class ActivateResponseErr(
    val ok: Boolean,
    val error: String,
)
