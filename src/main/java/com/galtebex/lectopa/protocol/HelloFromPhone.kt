/*
 * Holds v and client; with no default, v must appear in decoded JSON.
 */
package com.galtebex.lectopa.protocol

import kotlinx.serialization.Serializable

@Serializable
data class HelloFromPhone(val v: Int, val client: String)
