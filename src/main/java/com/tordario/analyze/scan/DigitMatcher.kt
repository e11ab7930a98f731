package com.tordario.analyze.scan

import kotlin.math.sqrt

/**
 * Template matcher. For a segmented digit glyph, finds the label whose inverse
 * template has the HIGHEST Pearson correlation.
 *
 *   score_t = Σ((inv[t]-meanA)·(g-μg)) / ( denA · sqrt(Σ(g-μg)²) )
 *
 * Template statistics (meanA, denA) come precomputed with each template;
 * here we only do the digit-side accumulation per template. Templates whose
 * size differs from the glyph are skipped.
 */
object DigitMatcher {

    /**
     * @param store  the templates (inverse images).
     * @param digit  the segmented glyph, row-major uint8 gray.
     * @return the best [Match] (label + correlation score), or '?' if no template fits.
     */
    fun match(store: TemplateStore, digit: ByteArray): Match {
        val n = digit.size
        var sum = 0f
        for (i in 0 until n) sum += (digit[i].toInt() and 255).toFloat()
        // An empty digit gives a NaN mean. Every score then fails the comparison and '?' is
        // returned.
        val muG = sum / n

        // Starting at the lowest float lets any real score win, including negative ones, so '?'
        // remains only when no template has size n.
        var best = Match('?', score = -Float.MAX_VALUE)
        for (t in store.templates) {
            if (t.inverted.size != n) continue
            val inv = t.inverted
            val meanA = t.meanA
            val denA = t.denA
            var dot = 0f
            var sDig = 0f
            for (i in 0 until n) {
                val r = (inv[i] - meanA) * ((digit[i].toInt() and 255) - muG)
                dot += r
                sDig += ((digit[i].toInt() and 255) - muG) * ((digit[i].toInt() and 255) - muG)
            }
            val den = denA * sqrt(sDig)
            // A glyph of one flat shade has zero variance, so it scores 0 here instead of dividing
            // by zero.
            val score = if (den > 0f) dot / den else 0f
            // The comparison is strict, so on a tie the earlier template in the store keeps the
            // win.
            if (score > best.score) best = Match(t.label, score)
        }
        return best
    }
}
