/*
 * Sealed set of results: each variant but Unknown is a data-free singleton; Unknown keeps an HTTP
 * code and raw text.
 */
package com.galtebex.lectopa.panapos

sealed class PushResult {
    data object Ok : PushResult()
    data object NotReady : PushResult()
    data object NoNetwork : PushResult()
    data object Unauthorized : PushResult()
    data object CertMismatch : PushResult()
    data object ModuleRequired : PushResult()
    data class Unknown(val httpCode: Int, val raw: String) : PushResult()
}
