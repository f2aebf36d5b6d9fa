package com.galtebex.lectopa.scanner

/**
 * A barcode read by the scanner.
 * `code` = raw value; `format` = a wire name ([BarcodeFormatMapper]); `tsMillis` = read time in
 * milliseconds, used for debouncing.
 */
data class DetectedBarcode(
    val code: String,
    val format: String,
    val tsMillis: Long
)
