/*
 * Sealed root decoded polymorphically; lectopaJson picks each subtype by its "type" field.
 */
package com.galtebex.lectopa.protocol

import kotlinx.serialization.Serializable

@Serializable
sealed interface LectopaMessage { val type: String }
