package com.galtebex.lectopa.panapos

/**
 * Destino emparejado de PanaposPOS: host, puerto y token.
 */
data class PanaposTarget(
    val host: String,
    val port: Int,
    val token: String,
) {
    /** Base del endpoint: https://<host>:<port> (port 443 → omitido). */
    fun baseUrl(): String =
        if (port == 443) "https://$host" else "https://$host:$port"

    /**
     * Port must be in 1..65535, and host and token must not be blank.
     */
    val isValid: Boolean
        get() = host.isNotBlank() && port in 1..65535 && token.isNotBlank()
}
