/*
 * STAND-IN for the PC helper, the desktop program the phone pairs with and that types each scanned
 * code into the PC. Not the real helper: a WebSocket server on a loopback port (OkHttp's
 * mockwebserver) speaking the helper's side of the app's protocol, written from the app's own
 * protocol classes. It has its own X25519 key pair, hands out a one-time pairing token in its QR
 * text, derives the session key as the app does, sends config_push, and "types" each scan by
 * writing its code to its output, keeping what it received, before answering scan_ack.
 */
package stubs

import com.galtebex.lectopa.protocol.AesGcmCipher
import com.galtebex.lectopa.protocol.ConfigPushMessage
import com.galtebex.lectopa.protocol.ErrorMessage
import com.galtebex.lectopa.protocol.HandshakePlain
import com.galtebex.lectopa.protocol.HeartbeatMessage
import com.galtebex.lectopa.protocol.HelloFromHelper
import com.galtebex.lectopa.protocol.MessageCodec
import com.galtebex.lectopa.protocol.PairOkMessage
import com.galtebex.lectopa.protocol.PairRequestMessage
import com.galtebex.lectopa.protocol.PairingQrCodec
import com.galtebex.lectopa.protocol.PairingQrPayload
import com.galtebex.lectopa.protocol.ScanAckMessage
import com.galtebex.lectopa.protocol.ScanMessage
import com.galtebex.lectopa.protocol.SessionKeyDerivation
import com.galtebex.lectopa.protocol.X25519KeyPair
import com.galtebex.lectopa.protocol.lectopaJson
import java.io.Closeable
import java.io.PrintStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ServerSocketFactory
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

class PcHelperStandIn(val name: String = "PC-Caja", private val out: PrintStream = System.out) : Closeable {
    private val server = MockWebServer()
    /** The TCP connections accepted, so that they can be dropped. */
    private val accepted = CopyOnWriteArrayList<Socket>()
    private val keys = X25519KeyPair.generate()
    private val random = SecureRandom()
    @Volatile private var token: String? = null
    private val pairedPhones = CopyOnWriteArrayList<String>()

    /** Every scan received, in the order it arrived. */
    val received = CopyOnWriteArrayList<ScanMessage>()
    val heartbeats = AtomicInteger()
    /** Off: scans are still received but never acknowledged. */
    @Volatile var acking = true

    /** Starts listening and prints the pairing QR text, which it also returns. */
    fun start(): String {
        server.serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket(): ServerSocket = object : ServerSocket() {
                override fun accept(): Socket = super.accept().also { accepted += it }
            }
            override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int, ifAddress: InetAddress) = throw UnsupportedOperationException()
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Session())
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return qrText().also(out::println)
    }

    /** A new QR text with a fresh one-time token; the earlier token stops being valid. */
    fun qrText(expiresInSec: Long = 300): String {
        val t = UUID.randomUUID().toString().also { token = it }
        return PairingQrCodec.encode(
            PairingQrPayload(
                host = server.hostName, port = server.port, pub = keys.publicKey.toByteString().base64(),
                token = t, exp = System.currentTimeMillis() / 1000 + expiresInSec,
            ),
        )
    }

    /** Drops every open socket at the TCP level, as a helper losing its network would. */
    fun dropConnections() {
        accepted.forEach { it.close() }
        accepted.clear()
    }

    override fun close() {
        dropConnections()
        server.shutdown()
    }

    private inner class Session : WebSocketListener() {
        private var challenge = ByteArray(16)
        private var cipher: HelperCipher? = null

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            cipher?.let { return onSealed(webSocket, it, text) }
            val type = lectopaJson.parseToJsonElement(text).jsonObject["type"]?.jsonPrimitive?.content
            when (type) {
                // HelloFromPhone is the only frame without a type.
                null -> {
                    random.nextBytes(challenge)
                    val hello = HelloFromHelper(server = name, challenge = challenge.toByteString().base64())
                    webSocket.send(lectopaJson.encodeToString(HelloFromHelper.serializer(), hello))
                }
                "pair_request" -> {
                    val req = MessageCodec.decode(text) as PairRequestMessage
                    if (token != null && req.token == token) {
                        token = null
                        pairedPhones += req.phonePub
                        webSocket.send(MessageCodec.encode(PairOkMessage(helperName = name)))
                    } else {
                        webSocket.send(MessageCodec.encode(ErrorMessage("BAD_TOKEN", "token de emparejamiento inválido")))
                    }
                }
                "handshake" -> {
                    val hs = lectopaJson.decodeFromString(HandshakePlain.serializer(), text)
                    if (hs.phone_pub !in pairedPhones) {
                        webSocket.send(MessageCodec.encode(ErrorMessage("NOT_PAIRED", "teléfono no emparejado")))
                        webSocket.close(1008, "not paired")
                        return
                    }
                    val secret = keys.sharedSecret(hs.phone_pub.decodeBase64()!!.toByteArray())
                    val key = SessionKeyDerivation.deriveSessionKey(secret, hs.nonce.decodeBase64()!!.toByteArray(), challenge)
                    val c = HelperCipher(key).also { cipher = it }
                    webSocket.send(c.seal(MessageCodec.encode(ConfigPushMessage())))
                }
            }
        }

        private fun onSealed(webSocket: WebSocket, c: HelperCipher, text: String) {
            val msg = runCatching { MessageCodec.decode(c.open(text.decodeBase64()!!.toByteArray()).decodeToString()) }
                .getOrNull() ?: return
            when (msg) {
                is ScanMessage -> {
                    out.println(msg.code)
                    received += msg
                    if (acking) {
                        val latency = (System.currentTimeMillis() - msg.ts).toInt()
                        webSocket.send(c.seal(MessageCodec.encode(ScanAckMessage(msg.seq, injected = true, latencyMs = latency))))
                    }
                }
                is HeartbeatMessage -> heartbeats.incrementAndGet()
                else -> Unit
            }
        }
    }

    /** The helper's half of the app's AES-GCM framing: seals server->phone, opens phone->server. */
    private class HelperCipher(sessionKey: ByteArray) {
        private val key = SecretKeySpec(sessionKey, "AES")
        private var outCounter = 0L
        private var lastIn = -1L

        @Synchronized fun seal(plain: String): String {
            val nonce = AesGcmCipher.counterToNonce(outCounter++, AesGcmCipher.DIR_SERVER_TO_PHONE)
            val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce)) }
            return (nonce + c.doFinal(plain.toByteArray())).toByteString().base64()
        }

        @Synchronized fun open(frame: ByteArray): ByteArray {
            val nonce = frame.copyOfRange(0, 12)
            require(AesGcmCipher.nonceDir(nonce) == AesGcmCipher.DIR_PHONE_TO_SERVER) { "bad frame direction" }
            val counter = AesGcmCipher.nonceToCounter(nonce)
            if (counter <= lastIn) throw SecurityException("replayed frame $counter")
            val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce)) }
            return c.doFinal(frame, 12, frame.size - 12).also { lastIn = counter }
        }
    }
}
