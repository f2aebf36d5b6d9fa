package com.galtebex.lectopa.sync

/**
 * Final result of one queued scan: acknowledged by the helper (error null), or given up after the
 * retries with an error such as "ACK_TIMEOUT".
 */
data class ScanOutcome(
    val seq: Long,
    val code: String,
    val format: String,
    val injected: Boolean,
    val latencyMs: Int?,
    val retries: Int,
    val error: String?,
) {
    /** Acknowledged and injected on the helper's side. */
    val ok: Boolean get() = error == null && injected
}
