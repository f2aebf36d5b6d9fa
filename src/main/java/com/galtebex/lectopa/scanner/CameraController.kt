package com.galtebex.lectopa.scanner

import android.content.Context
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * CameraX setup: a Preview + an ImageAnalysis bound to the back camera, exposing a torch toggle.
 *
 * `start` binds use cases to the given lifecycle and returns a [CameraHandle] for teardown and the torch.
 *
 * Frame size: the analysis use case asks for ~1280×720 via CameraX `ResolutionSelector`, falling back
 * to the closest higher size, then lower.
 */
object CameraController {

    /**
     * Binds CameraX Preview + analysis to [lifecycleOwner] on the process camera provider.
     * Suspends until the provider is ready.
     */
    suspend fun start(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
        engine: ScannerEngine
    ): CameraHandle {
        val cameraProvider = awaitCameraProvider(context)
        // This executor is owned by the returned handle and is shut down only there; each start
        // makes a new one.
        val analysisExecutor = Executors.newSingleThreadExecutor()

        val preview = Preview.Builder().build().apply {
            setSurfaceProvider(previewView.surfaceProvider)
        }

        val resolutionSelector = ResolutionSelector.Builder()
            .setResolutionStrategy(
                ResolutionStrategy(Size(1280, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)
            )
            .build()

        // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so slow decoding adds no lag.
        val analysis = ImageAnalysis.Builder()
            .setResolutionSelector(resolutionSelector)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .apply { setAnalyzer(analysisExecutor, engine.newAnalyzer()) }

        // Any earlier binding is dropped first, so a second start replaces the old use cases
        // instead of failing to bind.
        cameraProvider.unbindAll()
        val camera = cameraProvider.bindToLifecycle(
            lifecycleOwner,
            CameraSelector.DEFAULT_BACK_CAMERA,
            preview,
            analysis
        )

        // Unbinding is wrapped so that a failure there still lets the executor shut down.
        return CameraHandle(
            stop = {
                runCatching { cameraProvider.unbindAll() }
                analysisExecutor.shutdown()
            },
            toggleTorch = { onOff ->
                if (camera.cameraInfo.hasFlashUnit()) camera.cameraControl.enableTorch(onOff)
            }
        )
    }

    private suspend fun awaitCameraProvider(context: Context): ProcessCameraProvider =
        suspendCancellableCoroutine { cont ->
            val future = ProcessCameraProvider.getInstance(context)
            // The listener runs on the main thread; future.get() is already complete at that
            // point, so it does not block.
            future.addListener(
                { cont.resume(future.get()) },
                ContextCompat.getMainExecutor(context)
            )
        }
}
