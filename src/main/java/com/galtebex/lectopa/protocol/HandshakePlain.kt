package com.galtebex.lectopa.protocol

import kotlinx.serialization.Serializable

/**
 * Plaintext handshake body carrying the message type, a nonce and the phone's public key.
 */
@Serializable
data class HandshakePlain(
    val type: String,
    val nonce: String,
    val phone_pub: String,
)
