package com.galtebex.lectopa.license

/**
 * Outcome of one verify call: the server's answer (2xx or 403), any other answer with its code and
 * body (or -1 with the error message), or no network.
 */
sealed class VerifyResult {
    data class Resolved(val response: VerifyResponse) : VerifyResult()
    data class Unknown(val httpCode: Int, val raw: String) : VerifyResult()
    data object NoNetwork : VerifyResult()
}
