package com.galtebex.lectopa.license

/**
 * Outcome of one heartbeat call; network failures are kept apart from server answers.
 */
sealed class HeartbeatResult {
    data class Ok(val response: HeartbeatResponse) : HeartbeatResult()
    /** Non-2xx response with its code and body, or -1 with the error message on an unexpected failure. */
    data class Rejected(val httpCode: Int, val raw: String) : HeartbeatResult()
    data object NoNetwork : HeartbeatResult()
}
