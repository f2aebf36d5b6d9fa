package com.galtebex.lectopa.panapos

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Acepta cualquier certificado y guarda la huella SHA-256 de la hoja, para fijarla al emparejar.
 * Empty until a server has shown its chain.
 */
internal class CapturingTrustManager : X509TrustManager {
    @Volatile var fingerprint: String = ""
        private set

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        chain?.firstOrNull()?.let { fingerprint = PanaposClient.sha256Hex(it) }
    }
}
