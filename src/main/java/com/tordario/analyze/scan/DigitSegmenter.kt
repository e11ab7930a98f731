package com.tordario.analyze.scan

/**
 * Digit segmenter.
 *
 * Given a bright-on-dark mask, it:
 *   1. runs a 4-connectivity connected-component sweep (bounding boxes),
 *   2. filters size/shape to pick real digit blobs and bucket the rest for
 *      debug (too_big / too_small / bad_aspect); sub-height blobs are kept
 *      as dot candidates,
 *   3. orders each accepted digit left→right,
 *   4. crops a padded square box around it from the mask, and
 *   5. resamples that crop (nearest pixel) to a 48×48 glyph.
 *
 * The filter thresholds live as the named constants below.
 */
object DigitSegmenter {

    /** Final glyph edge length (px). */
    const val DIGIT_SIZE = 48

    // ---- Filter thresholds (fractions of the mask dim) ----
    private const val MIN_DIGIT_H_FRAC = 0.15f
    private const val MIN_DIGIT_W_FRAC = 0.03f
    private const val MAX_DIGIT_H_FRAC = 0.90f
    private const val MAX_DIGIT_W_FRAC = 0.30f
    private const val ASPECT_MAX = 1.5f

    /** Pad each side of the cropped glyph box by this fraction of the glyph size. */
    private const val PAD_FRAC = 0.30f

    /**
     * Segment the mask [bw] (`w`×`h`) into ordered digit glyph crops + debug
     * bookkeeping.
     */
    fun segment(bw: ByteArray, w: Int, h: Int): DigitSegments {
        val comps = ConnectedComponents.label(bw, w, h)

        val minH = h * MIN_DIGIT_H_FRAC
        val minW = w * MIN_DIGIT_W_FRAC
        val maxH = h * MAX_DIGIT_H_FRAC
        val maxW = w * MAX_DIGIT_W_FRAC

        data class Buckets(
            val kept: MutableList<Box> = mutableListOf(),
            val dots: MutableList<Box> = mutableListOf(),
            var tooBig: Int = 0,
            var tooSmall: Int = 0,
            var aspect: Int = 0,
        )

        val b = Buckets()
        var rawCount = 0

        for (c in comps) {
            rawCount++
            val ww = c.width
            val hh = c.height
            when {
                // The order of checks matters: too-big and aspect rejects apply before the height
                // check, so a wide flat blob is never taken as a dot.
                hh > maxH || ww > maxW -> b.tooBig++
                ww.toFloat() / hh > ASPECT_MAX -> b.aspect++
                else -> when {
                    // Dots are checked before minW, so a blob that is both short and narrow lands
                    // in dots and not in tooSmall.
                    hh < minH -> b.dots.add(c) // sub-height: dot/decimal candidate
                    ww < minW -> b.tooSmall++
                    else -> b.kept.add(c)
                }
            }
        }

        // Ordered left→right.
        b.kept.sortBy { it.x1 }

        val glyphs = b.kept.map { cropAndResize(bw, w, h, it) }

        return DigitSegments(
            images = glyphs,
            rects = b.kept,
            dots = b.dots,
            rawCount = rawCount,
            rejectTooBig = b.tooBig,
            rejectTooSmall = b.tooSmall,
            rejectAspect = b.aspect,
        )
    }

    /**
     * Crop and resample one glyph:
     *   - square box = max(glyphW,glyphH) padded by PAD_FRAC on each side,
     *     centered on the glyph box,
     *   - sample the mask by nearest pixel onto a DIGIT_SIZE grid,
     *     out-of-bounds → 0 (cleared).
     */
    private fun cropAndResize(src: ByteArray, srcW: Int, srcH: Int, b: Box): ByteArray {
        val glyphW = b.width
        val glyphH = b.height

        val glyphSize = maxOf(glyphW, glyphH).toFloat()
        // The total padding is 2*PAD_FRAC. For example, a 20x30 glyph gets a crop of 30 + 0.3*30*2
        // = 48 px, which gives scale 1.0.
        val cropSize = glyphSize + PAD_FRAC * glyphSize * 2f
        val centerX = (b.x1 + b.x2) * 0.5f
        val centerY = (b.y1 + b.y2) * 0.5f
        val left = centerX - cropSize * 0.5f
        val top = centerY - cropSize * 0.5f

        val out = ByteArray(DIGIT_SIZE * DIGIT_SIZE)
        val scale = cropSize / DIGIT_SIZE
        for (y in 0 until DIGIT_SIZE) {
            // toInt truncates toward zero, so coordinates from -1 to 0 map to 0 instead of out of
            // bounds. Such pixels therefore sample the edge row or column.
            val sy = (top + (y + 0.5f) * scale).toInt()
            for (x in 0 until DIGIT_SIZE) {
                val sx = (left + (x + 0.5f) * scale).toInt()
                // Samples outside the mask become 0, the background value, so the padding around
                // glyphs near the border stays blank.
                val v = if (sx in 0 until srcW && sy in 0 until srcH) {
                    src[sy * srcW + sx].toInt() and 255
                } else {
                    0
                }
                out[y * DIGIT_SIZE + x] = v.toByte()
            }
        }
        return out
    }
}
