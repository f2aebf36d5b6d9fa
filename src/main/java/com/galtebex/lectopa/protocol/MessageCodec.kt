/*
 * Turns LectopaMessage values into JSON text and back using the shared lectopaJson settings, so
 * both directions agree on format.
 */
package com.galtebex.lectopa.protocol

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

object MessageCodec {
    fun encode(msg: LectopaMessage): String = lectopaJson.encodeToString(msg)
    fun decode(json: String): LectopaMessage = lectopaJson.decodeFromString<LectopaMessage>(json)
}
