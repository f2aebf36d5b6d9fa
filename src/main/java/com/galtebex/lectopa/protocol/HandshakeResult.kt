package com.galtebex.lectopa.protocol

/**
 * Result of a successful handshake.
 *
 *  - [helperServerString] = the address string reported by the helper.
 *  - [pairedHelperName]   = the paired helper's name, if any.
 */
data class HandshakeResult(
    val sessionKey: ByteArray,
    val noncePhone: ByteArray,
    val nonceHelper: ByteArray,
    val helperServerString: String,
    val pairedHelperName: String?,
)
