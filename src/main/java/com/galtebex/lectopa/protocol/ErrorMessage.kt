/*
 * Carries an error code and text; both fields are required when decoding.
 */
package com.galtebex.lectopa.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("error")
data class ErrorMessage(
    val code: String,
    val message: String
) : LectopaMessage {
    override val type: String get() = "error"
}
