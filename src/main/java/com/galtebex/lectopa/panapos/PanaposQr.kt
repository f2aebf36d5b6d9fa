package com.galtebex.lectopa.panapos

import com.galtebex.lectopa.protocol.lectopaJson
import java.net.URI
import java.net.URLDecoder

/**
 * Extrae el payload de pareo del QR que muestra PanaposPOS.
 *
 * Acepta el JSON directo o una URL con `pair=<JSON URL-encoded>` en la query
 * (o en el fragmento). El JSON trae host, port, token y secure.
 */
object PanaposQr {

    /** Parsea el contenido del QR. Devuelve null si no es un QR de pareo válido. */
    fun parse(raw: String): PanaposTarget? {
        // Surrounding whitespace is trimmed first, so a leading newline does not stop the "{"
        // check.
        val json = extractPairJson(raw.trim()) ?: return null
        // Malformed JSON or missing fields give null instead of an exception.
        val payload = runCatching {
            lectopaJson.decodeFromString(PairPayload.serializer(), json)
        }.getOrNull() ?: return null

        // Lectopa exige TLS (huella fijada).
        if (!payload.secure) return null

        // Host and token are trimmed before validation, so values that are only blank are
        // rejected.
        val target = PanaposTarget(payload.host.trim(), payload.port, payload.token.trim())
        return target.takeIf { it.isValid }
    }

    /** Devuelve el JSON de pareo sin importar si el QR trae texto o URL con query. */
    private fun extractPairJson(text: String): String? {
        // Text starting with "{" is passed on as JSON without any URL parsing.
        if (text.startsWith("{")) return text

        // The query is tried before the fragment. An unparsable URI throws, and the function
        // returns null.
        val query = runCatching {
            val uri = URI(text)
            uri.rawQuery ?: uri.rawFragment
        }.getOrNull() ?: return null

        // Solo cuenta el primer parámetro "pair"; si no decodifica, no hay JSON.
        val part = query.split('&')
            .firstOrNull { part ->
                val idx = part.indexOf('=')
                // The key must be exactly "pair" and not empty. A part with no "=" is skipped.
                idx > 0 && part.substring(0, idx) == "pair"
            } ?: return null
        return runCatching {
            // Bad percent escapes throw and give null. "+" is decoded as a space.
            URLDecoder.decode(part.substring(part.indexOf('=') + 1), "UTF-8")
        }.getOrNull()
    }
}
