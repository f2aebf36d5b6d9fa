package com.galtebex.lectopa.sync

import com.galtebex.lectopa.protocol.HeartbeatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sends a heartbeat message over [WsClient] on a fixed interval until the job is cancelled.
 */
class HeartbeatPump(
    private val ws: WsClient,
    private val intervalMillis: Long = DEFAULT_INTERVAL_MILLIS,
) {
    /**
     * Sends one heartbeat immediately, then one per interval; only cancelling the returned Job
     * stops it. With the default scope, the caller owns that Job.
     */
    fun start(scope: CoroutineScope = CoroutineScope(Dispatchers.IO)): Job = scope.launch {
        while (true) {
            ws.send(HeartbeatMessage(System.currentTimeMillis()))
            delay(intervalMillis)
        }
    }

    companion object {
        /**
         * Thirty seconds between heartbeats.
         */
        const val DEFAULT_INTERVAL_MILLIS = 30_000L
    }
}
