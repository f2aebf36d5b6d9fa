/*
 * Derives 32-byte keys from an X25519 shared secret using HKDF over HMAC-SHA256: an extract step
 * turns the input keying material into a pseudorandom key, and an expand step stretches it to the
 * requested length. The pairing key uses only the shared secret, while the session key also mixes
 * in two 16-byte nonces, and each uses its own info string so the two keys differ. The object
 * holds no state, so calls can come in any order.
 */
package com.galtebex.lectopa.protocol

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SessionKeyDerivation {
    const val INFO_PAIRING: String = "lectopa-v1"
    const val INFO_SESSION: String = "lectopa-v2-session"

    private const val HMAC_ALG = "HmacSHA256"
    private const val HASH_LEN = 32

    fun hkdf(ikm: ByteArray, salt: ByteArray?, info: ByteArray, length: Int): ByteArray {
        // The counter is written as one byte, so at most 255 blocks of 32 bytes can be produced,
        // which caps the length at 8160 bytes.
        require(length in 1..(255 * HASH_LEN)) { "length out of HKDF range" }
        // A null salt and an empty salt both become 32 zero bytes, so they yield the same key.
        val effectiveSalt = if (salt == null || salt.isEmpty()) ByteArray(HASH_LEN) else salt
        val prk = hmacSha256(effectiveSalt, ikm)

        val okm = ByteArray(length)
        var produced = 0
        var t = ByteArray(0)
        var i = 1
        // Each block is HMAC(prk, previous block, info, counter), with an empty previous block at
        // first; for length 40, block 1 gives 32 bytes and block 2 gives the last 8.
        while (produced < length) {
            val mac = Mac.getInstance(HMAC_ALG)
            mac.init(SecretKeySpec(prk, HMAC_ALG))
            mac.update(t)
            mac.update(info)
            mac.update(i.toByte())
            t = mac.doFinal()
            val take = minOf(t.size, length - produced)
            System.arraycopy(t, 0, okm, produced, take)
            produced += take
            i += 1
        }
        return okm
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance(HMAC_ALG)
        mac.init(SecretKeySpec(key, HMAC_ALG))
        return mac.doFinal(data)
    }

    fun derivePairingKey(sharedSecret: ByteArray): ByteArray =
        hkdf(
            ikm = sharedSecret,
            salt = null,
            info = INFO_PAIRING.toByteArray(Charsets.US_ASCII),
            length = 32,
        )

    fun deriveSessionKey(sharedSecret: ByteArray, noncePhone: ByteArray, nonceHelper: ByteArray): ByteArray {
        require(noncePhone.size == 16 && nonceHelper.size == 16) { "nonces must be 16 bytes" }
        // The input is laid out as secret, phone nonce, helper nonce; for a 32-byte secret the
        // phone nonce starts at byte 32 and the helper nonce at byte 48, so swapping the nonces
        // gives a different key.
        val ikm = ByteArray(sharedSecret.size + 32)
        System.arraycopy(sharedSecret, 0, ikm, 0, sharedSecret.size)
        System.arraycopy(noncePhone, 0, ikm, sharedSecret.size, 16)
        System.arraycopy(nonceHelper, 0, ikm, sharedSecret.size + 16, 16)
        return hkdf(
            ikm = ikm,
            salt = null,
            info = INFO_SESSION.toByteArray(Charsets.US_ASCII),
            length = 32,
        )
    }
}
