package com.galtebex.lectopa.scanner

/**
 * Maps ML Kit's `Barcode.FORMAT_*` integer constants to the bridge wire names. ML Kit exposes
 * formats only as raw ints, so we translate them without depending on the ML Kit classes.
 *
 * Formats with no defined wire name return null.
 *
 * Ints: QR_CODE 256, UPC_A 512, UPC_E 1024, EAN_8 64, EAN_13 32, CODE_128 1, CODE_39 2,
 * CODE_93 4, CODABAR 8, ITF 128, PDF_417 2048, AZTEC 4096, DATA_MATRIX 16.
 */
object BarcodeFormatMapper {

    /**
     * Bitmask of every ML Kit format [toWire] can map, for the scanner's format options:
     * 1+2+4+8+16+32+64+128+256+512+1024+2048+4096 = 8191.
     */
    val ACCEPTED_FORMATS: Int = 8191

    /**
     * Each ML Kit format is a single bit, so a combined mask such as 3 matches no branch and
     * returns null.
     */
    fun toWire(mlkitFormat: Int): String? = when (mlkitFormat) {
        256 -> "QR_CODE"
        512 -> "UPC_A"
        1024 -> "UPC_E"
        64 -> "EAN_8"
        32 -> "EAN_13"
        1 -> "CODE_128"
        2 -> "CODE_39"
        4 -> "CODE_93"
        8 -> "CODABAR"
        128 -> "ITF"
        2048 -> "PDF_417"
        4096 -> "AZTEC"
        16 -> "DATA_MATRIX"
        else -> null // any unlisted format
    }
}
