package com.galtebex.lectopa.scanner

/**
 * Drops duplicate reads of the same code inside a time window (default 1.5 s).
 * Accept = first sighting of a (code, format) pair, or the same pair again only if it is
 * outside the window.
 */
class BarcodeDebouncer(private val windowMillis: Long = DEFAULT_WINDOW_MILLIS) {

    private var lastCode: String? = null
    private var lastFormat: String? = null
    private var lastAcceptedAt: Long = Long.MIN_VALUE

    /** True when [candidate] should be emitted; false when it is a recent duplicate to drop. */
    fun shouldAccept(candidate: DetectedBarcode): Boolean {
        // Matching needs both code and format, so the same text read as two different formats
        // counts as two reads.
        val sameCode = candidate.code == lastCode && candidate.format == lastFormat
        // With lastAcceptedAt at Long.MIN_VALUE the subtraction overflows to a negative number,
        // which is still below the window, but sameCode is false then because lastCode is null, so
        // the first read is accepted.
        val withinWindow = (candidate.tsMillis - lastAcceptedAt) < windowMillis
        if (sameCode && withinWindow) return false
        // Only accepted reads move the window start, so a code held in view re-emits once every
        // windowMillis rather than never.
        lastCode = candidate.code
        lastFormat = candidate.format
        lastAcceptedAt = candidate.tsMillis
        return true
    }

    /** Forgets state, so the next read is new. */
    fun reset() {
        lastCode = null
        lastFormat = null
        lastAcceptedAt = Long.MIN_VALUE
    }

    companion object {
        const val DEFAULT_WINDOW_MILLIS = 1500L
    }
}
