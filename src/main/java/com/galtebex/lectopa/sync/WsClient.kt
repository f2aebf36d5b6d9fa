/*
 * Runs a self-reconnecting WebSocket that carries messages encrypted with an AES-GCM cipher once
 * one is set. start launches one loop on an IO scope; each pass opens a socket, suspends until it
 * closes or fails, then waits a backoff that pokeReconnect can cut short. While cipherRef is
 * empty, listener callbacks hand plain text frames to onRawTextFrame; after a key is set they
 * decrypt frames into incoming, and they publish state throughout. Every close or failure clears
 * the cipher. stop ends the loop, and dispose also cancels the scope.
 */
package com.galtebex.lectopa.sync

import com.galtebex.lectopa.protocol.AesGcmCipher
import com.galtebex.lectopa.protocol.LectopaMessage
import com.galtebex.lectopa.protocol.MessageCodec

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.decodeBase64

class WsClient(
    private val httpClient: OkHttpClient = defaultHttpClient(),
) {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Only dispose cancels it, and
     * after that start can no longer run a loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loopJob: Job? = null

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * tryEmit in the listener never suspends. Once slow collectors fill the 64 extra slots, new
     * messages are dropped, and messages emitted with no collector are lost.
     */
    private val _incoming = MutableSharedFlow<LectopaMessage>(extraBufferCapacity = 64)
    val incoming: SharedFlow<LectopaMessage> = _incoming.asSharedFlow()

    /** Recibe los frames de texto en claro que llegan mientras no hay cipher. */
    var onRawTextFrame: ((String) -> Unit)? = null

    /**
     * Set from outside once a key is available. Whether it is empty decides if incoming frames are
     * treated as plain text or as encrypted.
     */
    val cipherRef = AtomicReference<AesGcmCipher?>(null)
    private val webSocketRef = AtomicReference<WebSocket?>(null)

    internal fun start(config: WsTransportConfig) {
        // A second start while the loop is active is ignored, so a new config only takes effect
        // after stop.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch { reconnectLoop(config) }
    }

    fun stop() {
        loopJob?.cancel()
        // getAndSet ensures a socket is closed only once, even if stop and kickCurrentSocket run
        // at the same time.
        webSocketRef.getAndSet(null)?.close(NORMAL_CLOSURE, "client stop")
        _state.value = ConnectionState.Idle
    }

    /**
     * Cierra el socket actual sin detener el bucle de reconexión.
     */
    fun kickCurrentSocket(reason: String) {
        // The close later reaches onClosed, which completes the gate, so the loop waits the
        // initial backoff and opens a new socket.
        webSocketRef.getAndSet(null)?.close(NORMAL_CLOSURE, reason)
    }

    /**
     * Returns false when no cipher is set, no socket is open, or OkHttp refuses the frame.
     * Otherwise the message is encoded, sealed and sent as a base64 text frame.
     */
    fun send(message: LectopaMessage): Boolean {
        val cipher = cipherRef.get() ?: return false
        val webSocket = webSocketRef.get() ?: return false
        val ciphertext = cipher.seal(MessageCodec.encode(message).toByteArray())
        return webSocket.send(ByteString.of(*ciphertext).base64())
    }

    fun sendRawText(json: String): Boolean {
        val webSocket = webSocketRef.get() ?: return false
        return webSocket.send(json)
    }

    /**
     * If connectOnce keeps throwing, the waits are 1000, 2000, 4000 and 8000 ms, then 10000 ms
     * each time. Whenever it returns normally, the wait resets to 1000 ms and 2000 is passed on.
     * tailrec lets the endless retries run without growing the stack.
     */
    private tailrec suspend fun reconnectLoop(config: WsTransportConfig, backoff: Long = INITIAL_BACKOFF_MILLIS) {
        _state.value = ConnectionState.Connecting

        val opened = runCatching { connectOnce(config) }
            .getOrElse { error ->
                // stop() cancels the loop: that ends it here and leaves the Idle that stop() set.
                if (error is CancellationException) throw error
                _state.value = ConnectionState.Disconnected(
                    reason = error.message ?: "error",
                    willRetry = true,
                )
                false
            }

        val nextBackoff = if (opened) INITIAL_BACKOFF_MILLIS else backoff.coerceAtMost(MAX_BACKOFF_MILLIS)
        // A poke ends the wait early. The channel is conflated, so many pokes count as one, and a
        // poke sent while connected stays buffered and skips the next wait.
        withTimeoutOrNull(nextBackoff) { pokeChannel.receive() }
        reconnectLoop(config, (nextBackoff * 2).coerceAtMost(MAX_BACKOFF_MILLIS))
    }

    private suspend fun connectOnce(config: WsTransportConfig): Boolean {
        val request = Request.Builder().url(config.toUrl()).build()
        // Completed by onClosed or onFailure, so awaiting it spans the whole life of the socket.
        val gate = CompletableDeferred<Unit>()
        // Once stop() has cancelled the loop this attempt belongs to, a socket that opens late is
        // closed at once, and its callbacks leave the state, socket and key of later loops alone.
        val loop = currentCoroutineContext().job

        httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // cancel drops the socket at once instead of running a close handshake.
                if (!loop.isActive) return webSocket.cancel()
                webSocketRef.set(webSocket)
                _state.value = ConnectionState.Connected(bridgeName = null)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val cipher = cipherRef.get() ?: run {
                    onRawTextFrame?.invoke(text)
                    return
                }
                // runCatching silently drops a frame that is not valid base64, fails to open with
                // the cipher, or does not decode.
                runCatching {
                    val plaintext = cipher.open(text.decodeBase64()!!.toByteArray())
                    _incoming.tryEmit(MessageCodec.decode(plaintext.decodeToString()))
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary frames that arrive before a key is set are ignored.
                val cipher = cipherRef.get() ?: return
                runCatching {
                    val plaintext = cipher.open(bytes.toByteArray())
                    _incoming.tryEmit(MessageCodec.decode(plaintext.decodeToString()))
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!loop.isActive) return
                // compareAndSet clears the reference only if it still points at this socket, so a
                // late callback cannot remove a newer socket.
                webSocketRef.compareAndSet(webSocket, null)
                // The key is dropped on every close while the loop runs, so each new connection
                // starts in plain text.
                cipherRef.set(null)
                _state.value = ConnectionState.Disconnected(reason = reason.ifBlank { "closed" }, willRetry = true)
                // The isCompleted check leaves the gate as it is when another terminal callback
                // already completed it.
                if (!gate.isCompleted) gate.complete(Unit)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!loop.isActive) return
                webSocketRef.compareAndSet(webSocket, null)
                cipherRef.set(null)
                _state.value = ConnectionState.Disconnected(reason = t.message ?: "failure", willRetry = true)
                if (!gate.isCompleted) gate.complete(Unit)
            }
        })

        gate.await()
        // Returns true whenever the gate completes, whether the socket opened first or failed to
        // connect. Only an exception thrown here, such as one from building the request, sends
        // reconnectLoop down its false path.
        return true
    }

    fun dispose() {
        // stop runs first, so the socket is closed and the state set to Idle before the scope is
        // cancelled.
        stop()
        scope.cancel()
    }

    private val pokeChannel: Channel<Unit> = Channel(Channel.CONFLATED)

    fun pokeReconnect() {
        pokeChannel.trySend(Unit)
    }

    companion object {
        private const val NORMAL_CLOSURE = 1000
        private const val INITIAL_BACKOFF_MILLIS = 1000L
        private const val MAX_BACKOFF_MILLIS = 10_000L

        /**
         * Pings every 20 seconds keep the link alive and detect a dead peer. A read timeout of
         * zero disables read timeouts, because the socket may stay quiet for long periods.
         */
        fun defaultHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }
}
