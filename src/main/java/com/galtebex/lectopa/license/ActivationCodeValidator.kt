/*
 * Checks activation codes locally. Input is first normalised, then matched against a fixed
 * pattern: a known two-letter prefix followed by three groups of four letters or digits. A valid
 * code's prefix is then mapped to a plan SKU.
 */
package com.galtebex.lectopa.license

/**
 * Validación local de códigos. Formato esperado:
 *      XX-NNNN-NNNN-NNNN  ->  p.ej. "LS-7K2X-9PQ4-B5DM"
 *
 * Son 4 grupos: `XX` (prefijo: TR, LS, LP, LX o LE) y 3 grupos de 4 caracteres
 * alfanuméricos (mayúscula + dígitos), separados por guiones.
 */
object ActivationCodeValidator {

    private val PATTERN: Regex = Regex(
        "^(TR|LS|LP|LX|LE)-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$",
    )

    fun isValid(raw: String): Boolean {
        val normalized = normalise(raw)
        return PATTERN.matches(normalized)
    }

    /**
     * Trims the ends and removes only space characters, then uppercases, so " ls-7k2x -9pq4-b5dm"
     * becomes "LS-7K2X-9PQ4-B5DM". Hyphens are kept.
     */
    fun normalise(raw: String): String = raw
        .trim()
        .replace(" ", "")
        .uppercase()

    fun skuOf(code: String): String? {
        if (!isValid(code)) return null
        // Because the code passed isValid, the prefix is one of the five that PATTERN allows, so
        // the else branch is never reached.
        return when (normalise(code).substring(0, 2)) {
            "TR" -> "trial"
            "LS" -> "solo"
            "LP" -> "pack"
            "LX" -> "pro"
            "LE" -> "empresa"
            else -> null
        }
    }

    /**
     * Holds the same five prefixes as PATTERN and skuOf, and must be kept in step with them.
     */
    val KNOWN_PREFIXES: Set<String> = setOf("TR", "LS", "LP", "LX", "LE")
}
