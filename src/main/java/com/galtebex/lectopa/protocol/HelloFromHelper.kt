package com.galtebex.lectopa.protocol

import kotlinx.serialization.Serializable

/**
 * Under lectopaJson, v is left off the wire when it equals PROTOCOL_VERSION.
 */
@Serializable
data class HelloFromHelper(val v: Int = PROTOCOL_VERSION, val server: String, val challenge: String)
