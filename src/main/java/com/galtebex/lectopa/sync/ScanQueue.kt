package com.galtebex.lectopa.sync

import com.galtebex.lectopa.protocol.ScanMessage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first

/**
 * Delivery of scans with ACK + bounded retry.
 *
 * Each submitted [ScanMessage] carries a monotonically increasing [ScanMessage.seq].
 * The queue keeps a copy of every scan that has been sent until either:
 *   - an acknowledgement for that seq is reported via [acknowledge], or
 *   - the retry budget is exhausted.
 *
 * On ACK timeout the message is re-sent up to [maxRetries] times. If still
 * unacknowledged, it is surfaced as a failed [ScanOutcome].
 *
 * Pending scans are held in a concurrent map; [outcomes] is a SharedFlow the UI
 * collects to update history and show toasts.
 */
class ScanQueue(
    private val send: (ScanMessage) -> Boolean,
    private val ackTimeoutMillis: Long = ACK_TIMEOUT_MILLIS,
    private val maxRetries: Int = MAX_RETRIES,
) {
    companion object {
        private const val ACK_TIMEOUT_MILLIS = 1_000L
        private const val MAX_RETRIES = 3
        private const val RETRY_DELAY_MILLIS = 250L
    }

    private val nextSeq = AtomicLong(1)

    // seq -> pending scan
    private val pending = ConcurrentHashMap<Long, PendingScan>()

    // Inbox: scans waiting to be sent. The drainer coroutine launches one
    // delivery per message.
    private val incoming = Channel<ScanMessage>(capacity = Channel.UNLIMITED)

    // Outcome stream for the UI.
    private val _outcomes = MutableSharedFlow<ScanOutcome>(replay = 0, extraBufferCapacity = 32)
    val outcomes: SharedFlow<ScanOutcome> = _outcomes.asSharedFlow()

    /**
     * Submit a barcode read for sending. Returns the assigned [seq] so the
     * caller can correlate ACKs. Non-blocking.
     */
    fun submit(code: String, format: String, tsMillis: Long = System.currentTimeMillis()): Long {
        val seq = nextSeq.getAndIncrement()
        val msg = ScanMessage(code = code, format = format, ts = tsMillis, seq = seq)
        // The channel is unlimited, so trySend does not fail for capacity; it fails only once the
        // channel is closed.
        incoming.trySend(msg)
        return seq
    }

    /**
     * Tell the queue that an ACK arrived for [seq]. Resolves the pending entry
     * and emits a [ScanOutcome] so the UI can update status.
     */
    fun acknowledge(seq: Long, injected: Boolean, latencyMs: Int?) {
        // A duplicate or late ACK, after success or after the retry budget ran out, finds no entry
        // and is ignored.
        val entry = pending.remove(seq) ?: return
        entry.acked.acked.value = AckPayload(injected = injected, latencyMs = latencyMs)
        // With replay 0 and 32 buffer slots, tryEmit drops the outcome when the buffer is full or
        // silently succeeds with no collector.
        _outcomes.tryEmit(
            ScanOutcome(
                seq = seq,
                code = entry.original.code,
                format = entry.original.format,
                injected = injected,
                latencyMs = latencyMs,
                retries = entry.retriesUsed,
                error = null,
            )
        )
    }

    /**
     * Drain [incoming] in a background coroutine. Each message is delivered in
     * its own child coroutine via [send], retried until acknowledged or the
     * retry budget is used up.
     */
    fun start(scope: CoroutineScope = CoroutineScope(Dispatchers.IO)): Job = scope.launch {
        for (msg in incoming) {
            // Each delivery runs concurrently, so retries of one scan never hold back later scans
            // and ACKs can arrive out of seq order.
            launch { deliver(msg) }
        }
    }

    private suspend fun deliver(msg: ScanMessage) {
        val acked = AckState()
        pending[msg.seq] = PendingScan(msg, acked, retriesUsed = 0)

        var attempt = 0
        // With maxRetries = 3 this sends up to four times: one first attempt plus three retries,
        // each waiting ackTimeoutMillis for an ACK. A scan whose ACK came in late, after its wait,
        // has left pending and is not sent again.
        while (attempt <= maxRetries && pending.containsKey(msg.seq)) {
            send(msg)
            val payload = try {
                withTimeoutOrNull(ackTimeoutMillis) {
                    // AckState is a StateFlow, so an ACK set before this collector starts is still
                    // seen; a plain event stream could miss it between send and wait.
                    acked.acked.first { it != null }
                }
            } catch (e: CancellationException) {
                // The queue's scope was cancelled: delivery stops, it did not time out.
                throw e
            } catch (_: Throwable) {
                null
            }
            // A non-null payload means acknowledge already removed the entry and emitted the
            // success outcome, so returning here must not emit again.
            if (payload != null) return // success, ack already propagated
            attempt++
            // replace() leaves out an entry that a late ACK has removed meanwhile.
            pending.replace(msg.seq, PendingScan(msg, acked, retriesUsed = attempt))
            if (attempt <= maxRetries) {
                delay(RETRY_DELAY_MILLIS)
            }
        }

        // Exhausted without ack, unless a late ACK removed the entry and reported success.
        pending.remove(msg.seq) ?: return
        // Reports maxRetries as the retry count, matching the final retriesUsed after the loop.
        _outcomes.tryEmit(
            ScanOutcome(
                seq = msg.seq,
                code = msg.code,
                format = msg.format,
                injected = false,
                latencyMs = null,
                retries = maxRetries,
                error = "ACK_TIMEOUT",
            )
        )
    }

    private data class PendingScan(
        val original: ScanMessage,
        val acked: AckState,
        val retriesUsed: Int,
    )

    private class AckState {
        val acked = MutableStateFlow<AckPayload?>(null)
    }

    private data class AckPayload(val injected: Boolean, val latencyMs: Int?)
}
