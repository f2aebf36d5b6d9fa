package com.galtebex.lectopa.protocol

import kotlinx.serialization.Serializable

/**
 * The pairing QR code payload.
 *
 * `v` defaults to 2, both in the constructor and when it is absent from the
 * wire. It is encoded only when it differs from that default (or when the
 * format asks for defaults). [isStructurallyValid] still rejects any other
 * version.
 *
 * @property v     Protocol version; only 2 is accepted.
 * @property host  Hostname of the helper.
 * @property port  Helper's port.
 * @property pub   Public key string.
 * @property token One-time registration token.
 * @property exp   Expiry, Unix seconds.
 */
@Serializable
data class PairingQrPayload(
    val v: Int = PROTOCOL_VERSION,
    val host: String,
    val port: Int,
    val pub: String,
    val token: String,
    val exp: Long,
) {
    /**
     * Checks every field pairing depends on: version 2, a non-blank host,
     * a port in 1..65535, non-blank `pub`/`token`, and a positive `exp`.
     * The time comparison is left to the caller via [isExpired].
     */
    fun isStructurallyValid(): Boolean =
        v == PROTOCOL_VERSION &&
            host.isNotBlank() &&
            port in 1..65535 &&
            pub.isNotBlank() &&
            token.isNotBlank() &&
            exp > 0

    /** True if the QR has expired at wall-clock [nowSec] (Unix seconds). */
    fun isExpired(nowSec: Long): Boolean = nowSec >= exp
}
