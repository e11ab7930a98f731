/*
 * Turns grayscale bytes into a two-level image using Otsu's threshold, chosen to maximize
 * between-class variance over the intensity histogram.
 */
package com.tordario.analyze.scan

object OtsuBinarizer {
    fun binarize(gray: ByteArray): ByteArray {
        val n = gray.size
        val hist = IntArray(256)
        for (v in gray) hist[v.toInt() and 0xff]++

        var sum = 0.0
        for (t in 0 until 256) sum += t * hist[t]

        var sumB = 0.0
        var wB = 0
        var maxVar = 0.0
        var thr = 128
        for (t in 0 until 256) {
            wB += hist[t]
            if (wB == 0) continue
            val wF = n - wB
            if (wF == 0) break
            sumB += t.toDouble() * hist[t]
            val mB = sumB / wB
            val mF = (sum - sumB) / wF
            // This is unnormalized between-class variance, and dividing by n² would not move the
            // best threshold.
            val between = wB.toDouble() * wF * (mB - mF) * (mB - mF)
            if (between > maxVar) { maxVar = between; thr = t }
        }

        val out = ByteArray(n)
        // Pixels above thr become 0xFF and the rest 0. A uniform image keeps thr at 128.
        for (i in 0 until n) out[i] = if ((gray[i].toInt() and 0xff) > thr) (-1).toByte() else 0
        return out
    }
}
