package com.galtebex.lectopa.scanner

/** Lifecycle handle returned by [CameraController.start]: tear down + torch control. */
class CameraHandle(
    private val stop: () -> Unit,
    val toggleTorch: (Boolean) -> Unit
) {
    /**
     * This may be called more than once; each call runs the same stop action again.
     */
    fun shutdown() = stop()
}
