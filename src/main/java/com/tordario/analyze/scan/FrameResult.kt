/*
 * Bundles a frame's reading, per-digit overlays, dot boxes and frame size.
 */
package com.tordario.analyze.scan

data class FrameResult(
    val reading: Reading,
    val overlays: List<DigitOverlay>,
    val dots: List<Box>,
    val frameWidth: Int,
    val frameHeight: Int,
)
