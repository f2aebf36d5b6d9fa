/*
 * Holds a raw 32-byte X25519 private and public key pair, creates new pairs with Bouncy Castle,
 * and computes a 32-byte shared secret with a peer's public key.
 */
package com.galtebex.lectopa.protocol

import java.security.SecureRandom
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * In-memory X25519 key pair backed by Bouncy Castle.
 */
class X25519KeyPair(val privateKey: ByteArray, val publicKey: ByteArray) {

    /**
     * Only the lengths are checked; nothing confirms that the public key belongs to the private
     * key.
     */
    init {
        require(privateKey.size == 32) { "X25519 private key must be 32 bytes (got ${privateKey.size})" }
        require(publicKey.size == 32) { "X25519 public key must be 32 bytes (got ${publicKey.size})" }
    }

    /** Returns the 32-byte shared secret produced by X25519(this.priv, peerPub). */
    fun sharedSecret(peerPublicKey: ByteArray): ByteArray {
        require(peerPublicKey.size == 32) { "peer public key must be 32 bytes" }
        val priv = X25519PrivateKeyParameters(privateKey, 0)
        val pub = X25519PublicKeyParameters(peerPublicKey, 0)
        val secret = ByteArray(32)
        priv.generateSecret(pub, secret, 0)
        return secret
    }

    companion object {
        fun generate(random: SecureRandom = SecureRandom()): X25519KeyPair {
            val priv = X25519PrivateKeyParameters(random)
            // Both keys are encoded as raw 32-byte arrays, the form the constructor checks.
            val privBytes = ByteArray(32).also { priv.encode(it, 0) }
            val pub = priv.generatePublicKey()
            val pubBytes = ByteArray(32).also { pub.encode(it, 0) }
            return X25519KeyPair(privBytes, pubBytes)
        }
    }
}
