package com.galtebex.lectopa.license

/**
 * Each activation attempt ends in exactly one of these outcomes, so a `when` over them can be
 * exhaustive without an else branch.
 */
sealed class ActivationResult {
    /** Activation succeeded. */
    data class Ok(val response: ActivateResponseOk) : ActivationResult()

    /** Server rejected the key. */
    data class Rejected(val error: String) : ActivationResult()

    /** Network unreachable. */
    data object NoNetwork : ActivationResult()

    /** Unexpected response, kept with its HTTP code and raw body. */
    data class Unknown(val httpCode: Int, val raw: String) : ActivationResult()
}
