package com.galtebex.lectopa.panapos

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Valida el certificado del servidor contra la huella SHA-256 guardada al
 * emparejar, en lugar de la cadena de confianza del sistema.
 */
internal class PinnedTrustManager(private val pinned: String) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // A null or empty chain is rejected.
        val leaf = chain?.firstOrNull() ?: throw CertificateException("cadena vacía")
        // Only the leaf certificate is hashed. The rest of the chain is not looked at.
        val actual = PanaposClient.sha256Hex(leaf)
        // Exact string comparison, so the stored fingerprint must be in the same format that
        // sha256Hex() produces.
        if (actual != this.pinned) {
            throw CertificateException("pinned fingerprint mismatch: $actual")
        }
    }
}
