/*
 * Verification reply in which valid is required; a missing warning or reason decodes as null.
 */
package com.galtebex.lectopa.license

import kotlinx.serialization.Serializable

@Serializable
data class VerifyResponse(
    val valid: Boolean,
    val warning: String? = null,
    val reason: String? = null,
)
