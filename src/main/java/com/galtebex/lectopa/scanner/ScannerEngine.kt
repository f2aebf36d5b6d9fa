package com.galtebex.lectopa.scanner

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Wraps ML Kit Barcode Scanning + a small detection flow.
 *
 * Usage:
 *   val engine = ScannerEngine()
 *   val analyzer = engine.newAnalyzer()
 *   // hand `analyzer` to an ImageAnalysis use case
 *   lifecycleScope.launch { engine.detections.collect { onBarcode(it) } }
 */
class ScannerEngine {

    /**
     * Built on first use, so an engine that never analyzes a frame never creates the ML Kit
     * client; close() touching it will create then close it.
     */
    private val scanner: BarcodeScanner by lazy {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(BarcodeFormatMapper.ACCEPTED_FORMATS)
            .build()
        BarcodeScanning.getClient(options)
    }

    /**
     * No replay, so late collectors miss earlier reads; the 32-slot buffer lets tryEmit succeed
     * without suspending until it fills, after which new detections are dropped.
     */
    private val _detections = MutableSharedFlow<DetectedBarcode>(
        replay = 0,
        extraBufferCapacity = 32,
    )

    /** Emits every barcode with a raw value and a supported format, as soon as it is read. */
    val detections: SharedFlow<DetectedBarcode> = _detections.asSharedFlow()

    fun newAnalyzer(): ImageAnalysis.Analyzer = Analyzer()

    /** Stop the scanner client. Call when the camera is torn down. */
    fun close() {
        // Failures while closing are swallowed so teardown never throws.
        runCatching { scanner.close() }
    }

    private inner class Analyzer : ImageAnalysis.Analyzer {
        @androidx.annotation.OptIn(ExperimentalGetImage::class)
        override fun analyze(imageProxy: ImageProxy) {
            // A frame without a media image is closed at once so CameraX can deliver the next one.
            val media = imageProxy.image ?: run {
                imageProxy.close()
                return
            }
            val input = InputImage.fromMediaImage(media, imageProxy.imageInfo.rotationDegrees)
            // The frame stays open while ML Kit reads it and is closed only in the complete
            // listener, which runs on success and failure alike.
            scanner.process(input)
                .addOnSuccessListener { barcodes ->
                    val nowMillis = System.currentTimeMillis()
                    for (b in barcodes) {
                        // Barcodes without a raw value or with a format the mapper rejects are
                        // skipped, not emitted.
                        val raw = b.rawValue ?: continue
                        val format = BarcodeFormatMapper.toWire(b.format) ?: continue
                        val detected = DetectedBarcode(
                            code = raw,
                            format = format,
                            tsMillis = nowMillis,
                        )
                        // Non-suspending emit from the listener; returns false and discards the
                        // detection when the buffer is full.
                        _detections.tryEmit(detected)
                    }
                }
                .addOnCompleteListener {
                    imageProxy.close()
                }
        }
    }
}
