package com.galtebex.lectopa.protocol

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM per-message cipher with monotonic-counter nonces and
 * replay rejection.
 *
 * ## Wire format
 *
 * Every encrypted message on the wire is framed as:
 *
 *   [ 12 bytes nonce ] [ N bytes ciphertext ] [ 16 bytes GCM tag ]
 *
 * ## Nonce construction
 *
 * The 12-byte nonce is not random. It's deterministic from a counter
 * the sender maintains:
 *
 *   bytes 0..1 : two reserved zero bytes
 *   bytes 2..3 : direction tag (big-endian uint16)
 *                 - 0x0001 for server→phone
 *                 - 0x0002 for phone→server
 *   bytes 4..11: counter (big-endian uint64) starting at 0
 *
 * The direction tag keeps nonces of the two directions apart under the
 * same key, regardless of their counter values.
 *
 * ## Replay defense
 *
 * Each instance remembers the highest counter it has already OPENED
 * from the other side. Any inbound frame with a counter ≤ that high-
 * water mark is rejected with [SecurityException]. This catches
 * replayed ciphertexts even when the nonce tag itself is valid.
 *
 * ## Thread safety
 *
 * All public methods are synchronized on the instance. Two concurrent
 * sends or receives will serialize, not race, so queueing a message
 * while another is in-flight can't accidentally reuse a counter.
 */
class AesGcmCipher(sessionKey: ByteArray) {
    private val key: SecretKeySpec
    private var outCounter: Long = 0
    private var lastSeenInCounter: Long

    init {
        require(sessionKey.size == 32) { "session key must be 32 bytes for AES-256" }
        key = SecretKeySpec(sessionKey, "AES")
        // -1 means no inbound frame has been opened yet; any real
        // counter (which starts at 0) compares strictly greater, so
        // the first frame from the server is always accepted.
        lastSeenInCounter = -1
    }

    /**
     * Encrypt [plaintext] with the next outbound counter. Returns the
     * framed [nonce ++ ciphertext ++ tag] buffer. Advances the out
     * counter by one.
     */
    @Synchronized
    fun seal(plaintext: ByteArray): ByteArray {
        val nonce = counterToNonce(outCounter, DIR_PHONE_TO_SERVER)
        // The counter advances before encryption, so a seal that throws still never reuses that
        // nonce.
        outCounter += 1

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, nonce))
        val ctAndTag = cipher.doFinal(plaintext) // includes tag at the end
        val framed = ByteArray(NONCE_LEN + ctAndTag.size)
        System.arraycopy(nonce, 0, framed, 0, NONCE_LEN)
        System.arraycopy(ctAndTag, 0, framed, NONCE_LEN, ctAndTag.size)
        return framed
    }

    /**
     * Decrypt a framed server→phone message. Verifies:
     *   1. Frame is long enough to contain a nonce + tag.
     *   2. Direction tag matches `DIR_SERVER_TO_PHONE`.
     *   3. Counter is strictly greater than any previously-opened
     *      inbound counter — this is the replay rejection.
     *   4. GCM tag verifies — i.e. ciphertext wasn't tampered with.
     * Any of the above fails → throws.
     */
    @Synchronized
    fun open(frame: ByteArray): ByteArray {
        // Strictly greater, so a frame must carry at least one ciphertext byte beyond the nonce
        // and tag. An empty plaintext is rejected.
        require(frame.size > NONCE_LEN + GCM_TAG_BYTES) { "frame too short" }
        val nonce = frame.copyOfRange(0, NONCE_LEN)
        val ctAndTag = frame.copyOfRange(NONCE_LEN, frame.size)

        val dir = nonceDir(nonce)
        // Only the two direction bytes are checked here. The reserved leading bytes are not
        // inspected, though they still feed the GCM nonce.
        require(dir == DIR_SERVER_TO_PHONE) { "bad frame direction" }

        val counter = nonceToCounter(nonce)
        // This check runs before decryption, so replays are refused without spending a GCM
        // verification.
        if (counter <= lastSeenInCounter) {
            throw SecurityException("replay or out-of-order counter: $counter <= $lastSeenInCounter")
        }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, nonce))
        val plain = cipher.doFinal(ctAndTag)
        // The high-water mark moves only after the tag verifies. A forged frame with a large
        // counter therefore cannot block later genuine frames.
        lastSeenInCounter = counter
        return plain
    }

    /** Resets both counters; for tests. */
    @Synchronized
    internal fun resetCountersForTest() {
        outCounter = 0
        lastSeenInCounter = -1
    }

    companion object {
        const val DIR_SERVER_TO_PHONE = 0x0001
        const val DIR_PHONE_TO_SERVER = 0x0002

        private const val NONCE_LEN = 12
        private const val GCM_TAG_BITS = 128
        private const val GCM_TAG_BYTES = GCM_TAG_BITS / 8

        /** Build a 12-byte [0, 0, 0, direction, counterHi..counterLo] nonce. */
        fun counterToNonce(counter: Long, dir: Int): ByteArray {
            // If outCounter ever passes Long.MAX_VALUE it wraps negative, and this makes seal
            // throw instead of reusing a nonce.
            require(counter >= 0) { "counter cannot be negative" }
            val out = ByteArray(NONCE_LEN)
            // bytes 0-2 stay zero, byte 3: direction
            out[3] = dir.toByte()
            // bytes 4-11: counter uint64 BE
            for (i in 0..7) {
                // Writes big-endian. For example, counter 258 gives byte 10 = 0x01 and byte 11 =
                // 0x02, with bytes 4-9 zero.
                out[11 - i] = ((counter ushr (i * 8)) and 0xFF).toByte()
            }
            return out
        }

        /** Extract the direction tag from an inbound nonce. */
        fun nonceDir(nonce: ByteArray): Int {
            require(nonce.size == NONCE_LEN) { "nonce must be 12 bytes" }
            // Reads bytes 2 and 3 as a big-endian uint16. For example, 0x00 0x01 gives
            // DIR_SERVER_TO_PHONE.
            return ((nonce[2].toInt() and 0xFF) shl 8) or (nonce[3].toInt() and 0xFF)
        }

        /** Extract counter value from a nonce. */
        fun nonceToCounter(nonce: ByteArray): Long {
            require(nonce.size == NONCE_LEN) { "nonce must be 12 bytes" }
            var v = 0L
            for (i in 4..11) {
                // Eight bytes fill the whole Long, so a set top bit yields a negative value. That
                // is always at or below lastSeenInCounter, which starts at -1, so open rejects it.
                v = (v shl 8) or (nonce[i].toLong() and 0xFF)
            }
            return v
        }
    }
}
