package com.galtebex.lectopa.panapos

import kotlinx.serialization.Serializable

/** JSON del QR de pareo de PanaposPOS. */
@Serializable
data class PairPayload(
    val host: String,
    val port: Int,
    val token: String,
    val secure: Boolean,
)
