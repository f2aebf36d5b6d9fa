/*
 * Tests the protocol layer without Android: AesGcmCipher framing, direction and replay rules; HKDF
 * length bounds and X25519 key agreement; the JSON type discriminator; and pairing QR validation
 * and expiry. helperFrame encrypts with the JDK's AES/GCM directly, so open() is checked against
 * frames the cipher did not produce itself.
 */
package com.galtebex.lectopa

import com.galtebex.lectopa.protocol.AesGcmCipher
import com.galtebex.lectopa.protocol.MessageCodec
import com.galtebex.lectopa.protocol.PairingQrCodec
import com.galtebex.lectopa.protocol.ScanAckMessage
import com.galtebex.lectopa.protocol.ScanMessage
import com.galtebex.lectopa.protocol.SessionKeyDerivation
import com.galtebex.lectopa.protocol.X25519KeyPair
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    /**
     * A fixed 32-byte key with bytes 0 to 31.
     */
    private val key = ByteArray(32) { it.toByte() }

    /** A frame as the helper sends it: server->phone tag, its own counter. */
    private fun helperFrame(counter: Long, plain: String): ByteArray {
        // A frame is the nonce (its first 12 bytes carry the counter and direction) followed by
        // the GCM ciphertext with its 128-bit tag.
        val nonce = AesGcmCipher.counterToNonce(counter, AesGcmCipher.DIR_SERVER_TO_PHONE)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return nonce + c.doFinal(plain.toByteArray())
    }

    /**
     * Server counters must rise. Counter 0 opens once, a second 0 is a replay, 5 opens across the
     * gap, and then 3 is refused as older.
     */
    @Test fun cipherOpensOnlyFreshServerFramesAndSealsPhoneFrames() {
        val cipher = AesGcmCipher(key)
        assertEquals("hola", cipher.open(helperFrame(0, "hola")).decodeToString())
        assertThrows(SecurityException::class.java) { cipher.open(helperFrame(0, "hola")) } // replay
        assertEquals("dos", cipher.open(helperFrame(5, "dos")).decodeToString())
        assertThrows(SecurityException::class.java) { cipher.open(helperFrame(3, "tres")) } // older counter

        val sealed = cipher.seal("scan".toByteArray())
        // The phone's seal counter starts at 0, so the second seal carries 1.
        assertEquals(AesGcmCipher.DIR_PHONE_TO_SERVER, AesGcmCipher.nonceDir(sealed.copyOfRange(0, 12)))
        assertEquals(1L, AesGcmCipher.nonceToCounter(cipher.seal(byteArrayOf(1)).copyOfRange(0, 12)))
        // Its own frames come back with the wrong direction.
        assertThrows(IllegalArgumentException::class.java) { AesGcmCipher(key).open(sealed) }

        // Flipping the last byte corrupts the tag, so GCM rejects the frame. Counter 6 still opens
        // afterwards, which shows the forged counter 9 was not recorded.
        val tampered = helperFrame(9, "x").also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(AEADBadTagException::class.java) { cipher.open(tampered) }
        // A forged frame does not move the high-water mark.
        assertEquals("seis", cipher.open(helperFrame(6, "seis")).decodeToString())
    }

    @Test fun hkdfLengthsAndSessionKeyInputs() {
        val ikm = ByteArray(32) { 7 }
        // Asking for 40 bytes gives two 32-byte blocks. The first 32 bytes match a 32-byte
        // request, and a null salt matches an empty one.
        val long = SessionKeyDerivation.hkdf(ikm, null, "i".toByteArray(), 40)
        assertEquals(40, long.size)
        assertArrayEquals(SessionKeyDerivation.hkdf(ikm, ByteArray(0), "i".toByteArray(), 32), long.copyOf(32))
        // The limit is 255 blocks of 32 bytes, i.e. 8160 bytes; 0 and 8161 are rejected.
        assertEquals(255 * 32, SessionKeyDerivation.hkdf(ikm, null, ByteArray(0), 255 * 32).size)
        assertThrows(IllegalArgumentException::class.java) { SessionKeyDerivation.hkdf(ikm, null, ByteArray(0), 0) }
        assertThrows(IllegalArgumentException::class.java) { SessionKeyDerivation.hkdf(ikm, null, ByteArray(0), 255 * 32 + 1) }

        val phone = X25519KeyPair.generate()
        val helper = X25519KeyPair.generate()
        val secret = phone.sharedSecret(helper.publicKey)
        // Both sides derive the same X25519 secret.
        assertArrayEquals(secret, helper.sharedSecret(phone.publicKey))
        val a = ByteArray(16) { 1 }
        val b = ByteArray(16) { 2 }
        val k = SessionKeyDerivation.deriveSessionKey(secret, a, b)
        assertEquals(32, k.size)
        // Swapping the two 16-byte inputs changes the key, the pairing key differs from the
        // session key, and an 8-byte input is rejected.
        assertFalse(k.contentEquals(SessionKeyDerivation.deriveSessionKey(secret, b, a)))
        assertFalse(k.contentEquals(SessionKeyDerivation.derivePairingKey(secret)))
        assertThrows(IllegalArgumentException::class.java) { SessionKeyDerivation.deriveSessionKey(secret, a, ByteArray(8)) }
    }

    @Test fun messagesCarryTheirTypeDiscriminator() {
        val json = MessageCodec.encode(ScanMessage(code = "123", format = "EAN_13", ts = 5, seq = 1))
        assertTrue(json, json.contains("\"type\":\"scan\""))
        assertEquals(ScanMessage("123", "EAN_13", 5, 1), MessageCodec.decode(json))
        assertEquals(
            ScanAckMessage(seq = 3, injected = true, latencyMs = 12),
            MessageCodec.decode("""{"type":"scan_ack","seq":3,"injected":true,"latency_ms":12,"extra":1}"""),
        )
        assertThrows(SerializationException::class.java) { MessageCodec.decode("""{"type":"nope"}""") }
    }

    @Test fun pairingQrValidityAndExpiry() {
        val qr = PairingQrCodec.decode("""{"host":"pc.local","port":28734,"pub":"cHVi","token":"t","exp":100}""")
        // The QR JSON has no "v", so it decodes with version 2.
        assertEquals(2, qr.v)
        assertTrue(qr.isStructurallyValid())
        assertFalse(qr.isExpired(99))
        // Expiry counts from exp itself: at 99 the QR is still valid, at 100 it has expired.
        assertTrue(qr.isExpired(100))
        // Each copy breaks one field: version 3, blank host, port 0 or 65536, empty pub or token,
        // exp 0.
        for (bad in listOf(qr.copy(v = 3), qr.copy(host = " "), qr.copy(port = 0), qr.copy(port = 65536),
            qr.copy(pub = ""), qr.copy(token = ""), qr.copy(exp = 0))) {
            assertFalse(bad.toString(), bad.isStructurallyValid())
        }
        assertEquals(qr, PairingQrCodec.decode(PairingQrCodec.encode(qr)))
        // Missing required fields throw rather than default.
        assertThrows(SerializationException::class.java) { PairingQrCodec.decode("""{"host":"pc"}""") }
    }
}
