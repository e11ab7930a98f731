package com.tordario.analyze.scan

import androidx.camera.core.ImageProxy
import kotlin.math.roundToInt

/**
 * Center-crop geometry that turns the scan box inside the viewport into a
 * deterministic 640×320 grayscale frame for the pipeline.
 *
 * The camera frame is center-cropped to the viewport's aspect ratio, the scan
 * box (centered in the viewport) is mapped back into camera-frame coordinates,
 * and that region is sampled onto the output grid.
 *
 * Applied to the LUMA (Y) plane only — no chroma, no RGB.
 */
object CameraCropMath {

    /** Output frame size. Width is the long side. */
    const val OUT_WIDTH = 640
    const val OUT_HEIGHT = 320

    /**
     * Copy the luma (Y) plane out of an [ImageProxy], collapsing any row-stride
     * padding so the result is a tightly packed `width*height` buffer. If the
     * row stride equals the width the plane is copied in one shot (fast path).
     */
    fun extractYPlane(image: ImageProxy): ByteArray {
        val plane = image.planes[0]
        val rowStride = plane.rowStride
        val width = image.width
        val height = image.height
        val buffer = plane.buffer
        val out = ByteArray(width * height)
        // When the row stride equals the width, the plane has no padding, so one bulk read yields
        // the packed width*height buffer.
        if (rowStride == width) {
            buffer.position(0)
            buffer.get(out, 0, out.size)
            return out
        }
        val row = ByteArray(rowStride)
        for (y in 0 until height) {
            // Each source row starts at y*rowStride, and only the first width bytes of it are
            // kept, so the padding never reaches the output.
            buffer.position(y * rowStride)
            // Only the visible pixels: the last row may carry no stride padding.
            buffer.get(row, 0, width)
            System.arraycopy(row, 0, out, y * width, width)
        }
        return out
    }

    /**
     * Map the scan box (centered, [CROP_WIDTH_PERCENT] of the viewport width,
     * 2:1 aspect) into the camera frame, sample the luma plane at the nearest
     * pixel onto a [OUT_WIDTH]x[OUT_HEIGHT] grid, and return a [GrayFrame].
     *
     * The camera frame is assumed to fill the viewport with a center crop:
     * the side where the camera is relatively longer is cut equally on both
     * ends. Sample coordinates are clamped to the camera frame.
     */
    fun cropToGray(
        frame: ByteArray,
        camW: Int,
        camH: Int,
        viewportW: Int,
        viewportH: Int,
    ): GrayFrame {
        val vw = viewportW.coerceAtLeast(1).toFloat()
        val vh = viewportH.coerceAtLeast(1).toFloat()
        val cw = camW.toFloat()
        val ch = camH.toFloat()

        // Scan box in viewport coords (CROP_WIDTH_PERCENT of the width, centered).
        val boxW = CROP_WIDTH_PERCENT * vw
        val boxH = boxW * 0.5f // OUT aspect 640:320 = 2:1
        val boxX0 = (vw - boxW) * 0.5f
        val boxY0 = (vh - boxH) * 0.5f

        // Camera pixels per viewport pixel, plus the margin cropped off the
        // camera frame on its relatively longer side.
        val scale: Float
        var offsetX = 0f
        val offsetY: Float
        // This compares aspect ratios, e.g. a 1280x720 camera (1.78) in a 1080x1920 viewport
        // (0.56) takes this branch.
        if (cw / ch > vw / vh) {
            // camera wider than viewport: heights match, sides cropped
            scale = ch / vh
            offsetY = 0f
            // Worked example: scale = 720/1920 = 0.375, so the viewport spans 1080*0.375 = 405
            // camera px and offsetX = (1280-405)/2 = 437.5.
            offsetX = (cw - vw * scale) * 0.5f
        } else {
            // camera taller than viewport: widths match, top/bottom cropped
            scale = cw / vw
            offsetY = (ch - vh * scale) * 0.5f
        }

        // Scan box mapped into camera-frame coords.
        val frameX0 = offsetX + boxX0 * scale
        val frameY0 = offsetY + boxY0 * scale

        // For each 640x320 output pixel, sample the source frame.
        val stepX = boxW * scale / OUT_WIDTH
        val stepY = boxH * scale / OUT_HEIGHT
        val out = ByteArray(OUT_WIDTH * OUT_HEIGHT)
        var offset = 0
        for (oy in 0 until OUT_HEIGHT) {
            // The +0.5 samples each output pixel at its centre. The clamp keeps rowBase+sx inside
            // frame even when the box runs past the camera edge, which assumes frame holds at
            // least camW*camH bytes.
            val sy = ((oy + 0.5f) * stepY + frameY0).roundToInt().coerceIn(0, camH - 1)
            val rowBase = sy * camW
            for (ox in 0 until OUT_WIDTH) {
                val sx = ((ox + 0.5f) * stepX + frameX0).roundToInt().coerceIn(0, camW - 1)
                out[offset++] = frame[rowBase + sx]
            }
        }
        return GrayFrame(out, OUT_WIDTH, OUT_HEIGHT)
    }

    /** Fraction of the viewport width covered by the scan box (center crop). */
    const val CROP_WIDTH_PERCENT = 0.6f
}
