/*
 * Runs the client side of a handshake over an already open WebSocket and yields session key
 * material, or null if any wait times out or a reply is unusable. Early steps read raw text
 * frames, which a callback pushes into a local channel, while the final step reads decoded
 * messages from the socket's incoming flow. Encryption is switched on by setting the socket's
 * shared cipher reference before the handshake frame is sent, and it is cleared again if no config
 * push arrives.
 */
package com.galtebex.lectopa.protocol

import com.galtebex.lectopa.sync.WsClient
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

/**
 * Orchestrates the full session handshake after WebSocket connection:
 * 1. Exchange HelloFromPhone / HelloFromHelper
 * 2. Optionally PAIR_REQUEST / PAIR_OK
 * 3. Derive session key
 * 4. Enable encryption on WsClient
 * 5. Send plaintext HandshakePlain (nonce + pubkey)
 * 6. Wait for CONFIG_PUSH
 */
class SessionOrchestrator(
    private val ws: WsClient,
    private val phoneClientVersion: String,
    private val phoneKeyPair: X25519KeyPair,
    private val helperPublicKey: ByteArray,
    private val deviceName: String,
    private val pairingToken: String?,
    private val secureRandom: SecureRandom = SecureRandom()
) {
    companion object {
        /**
         * Each wait gets this limit separately, so with pairing there are up to three 8-second
         * waits.
         */
        private const val HANDSHAKE_TIMEOUT_MILLIS = 8_000L
    }

    /**
     * Run the full handshake sequence.
     * Returns [HandshakeResult] with session key + helper name on success, or null on timeout/failure.
     */
    suspend fun handshake(timeoutMillis: Long = HANDSHAKE_TIMEOUT_MILLIS): HandshakeResult? {
        // Unlimited capacity lets trySend in the callback always succeed, and frames arriving
        // before a receive loop starts stay buffered.
        val rawInbox = Channel<String>(Channel.UNLIMITED)
        ws.onRawTextFrame = { rawInbox.trySend(it) }

        // Step 1: Send HelloFromPhone
        val hello = HelloFromPhone(v = PROTOCOL_VERSION, client = phoneClientVersion)
        ws.sendRawText(lectopaJson.encodeToString(HelloFromPhone.serializer(), hello))

        // Step 2: Await HelloFromHelper
        val helloHelper = withTimeoutOrNull(timeoutMillis) {
            while (true) {
                val raw = rawInbox.receive()
                // Frames that fail to parse as the helper hello are dropped, and so are those with
                // a blank challenge, so the loop keeps waiting.
                val parsed = runCatching {
                    lectopaJson.decodeFromString(HelloFromHelper.serializer(), raw)
                }.getOrNull() ?: continue
                if (parsed.challenge.isNotBlank()) return@withTimeoutOrNull parsed
            }
            @Suppress("UNREACHABLE_CODE")
            null
        } ?: return null

        // The challenge must be valid base64 of exactly 16 bytes; anything else ends the handshake
        // with null.
        val challengeBytes = helloHelper.challenge.decodeBase64()?.toByteArray() ?: return null
        if (challengeBytes.size != 16) return null

        // Step 3: Pairing first-pair path (optional)
        var confirmedHelperName: String? = null
        if (pairingToken != null) {
            val pairRequest = PairRequestMessage(
                phonePub = phoneKeyPair.publicKey.toByteString().base64(),
                token = pairingToken,
                deviceName = deviceName
            )
            ws.sendRawText(MessageCodec.encode(pairRequest))

            val pairResult = withTimeoutOrNull(timeoutMillis) {
                while (true) {
                    val raw = rawInbox.receive()
                    val msg = runCatching { MessageCodec.decode(raw) }.getOrNull() ?: continue
                    // An error reply ends the handshake at once instead of waiting out the
                    // timeout; other message types are skipped.
                    when (msg) {
                        is PairOkMessage -> return@withTimeoutOrNull msg
                        is ErrorMessage -> return@withTimeoutOrNull null
                        else -> continue
                    }
                }
                @Suppress("UNREACHABLE_CODE")
                null
            } ?: return null
            confirmedHelperName = pairResult.helperName
        }

        // Step 4: Derive session key
        val phoneNonce = ByteArray(16).also { secureRandom.nextBytes(it) }
        // Both nonces feed the key, so a fresh phone nonce per call gives a different session key
        // even for the same key pair.
        val sharedSecret = phoneKeyPair.sharedSecret(helperPublicKey)
        val sessionKey = SessionKeyDerivation.deriveSessionKey(sharedSecret, phoneNonce, challengeBytes)

        // Enable encryption before we start reading encrypted CONFIG_PUSH
        ws.cipherRef.set(AesGcmCipher(sessionKey))

        // Register collector BEFORE sending handshake to avoid race with CONFIG_PUSH
        return coroutineScope {
            // UNDISPATCHED runs the block up to its first suspension right away, so the collector
            // is already subscribed when the handshake frame goes out.
            val configPushDeferred = async(start = CoroutineStart.UNDISPATCHED) {
                ws.incoming.first { it is ConfigPushMessage }
            }

            val handshakePlain = HandshakePlain(
                type = "handshake",
                nonce = phoneNonce.toByteString().base64(),
                phone_pub = phoneKeyPair.publicKey.toByteString().base64()
            )
            ws.sendRawText(lectopaJson.encodeToString(HandshakePlain.serializer(), handshakePlain))

            val configPush = withTimeoutOrNull(timeoutMillis) { configPushDeferred.await() }
            // Later frames reach callers only through the incoming flow.
            ws.onRawTextFrame = null

            if (configPush == null) {
                // coroutineScope waits for its children, so without this cancel the still-waiting
                // collector would block the return.
                configPushDeferred.cancel()
                // Resetting the cipher returns the socket to plaintext after a failed attempt.
                ws.cipherRef.set(null)
                return@coroutineScope null
            }

            // Only the arrival of the config push matters here; its content is not put into the
            // result.
            HandshakeResult(
                sessionKey = sessionKey,
                noncePhone = phoneNonce,
                nonceHelper = challengeBytes,
                helperServerString = helloHelper.server,
                pairedHelperName = confirmedHelperName
            )
        }
    }
}
