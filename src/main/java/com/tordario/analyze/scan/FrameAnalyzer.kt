/*
 * Reads two numbers from a grayscale frame. The frame is binarized, segmented into character
 * boxes, and each box is matched against the stored templates. Matches are split into an upper and
 * a lower row by comparing each box's vertical center with half the frame height, and each row is
 * read left to right. Every call appends its Reading to a history capped at historyLimit entries.
 * consensus() reports the most frequent one-decimal value for each row across that history, and
 * reset() empties it.
 */
package com.tordario.analyze.scan

import java.util.Locale

class FrameAnalyzer(private val store: TemplateStore) {
    private val history = ArrayDeque<Reading>()
    val historyLimit = 10

    fun analyze(gray: GrayFrame): FrameResult {
        val bin = OtsuBinarizer.binarize(gray.pixels)
        val seg = DigitSegmenter.segment(bin, gray.width, gray.height)

        val digits: List<Match> = seg.images.map { DigitMatcher.match(store, it) }
        // Overlays pair each rect with the match at the same index, so seg.rects and seg.images
        // must line up in length and order.
        val overlays = seg.rects.mapIndexed { i, r -> DigitOverlay(r, digits[i]) }

        val mid = gray.height / 2
        val topChars = ArrayList<DigitEntry>()
        val bottomChars = ArrayList<DigitEntry>()
        for (i in seg.rects.indices) {
            val r = seg.rects[i]
            val cy = (r.y1 + r.y2) / 2
            val entry = DigitEntry(r.x1, digits[i].label, digits[i].score)
            // A box whose center equals mid goes to the bottom row. For example, with height 100
            // and a box from y 40 to 60, cy is 50, so the box is placed in the bottom row.
            if (cy < mid) topChars.add(entry) else bottomChars.add(entry)
        }
        topChars.sortBy { it.x }
        bottomChars.sortBy { it.x }

        val topMeas = stripTerminator(topChars).filter { it.label in '0'..'9' }
        val botMeas = stripTerminator(bottomChars).filter { it.label in '0'..'9' }
        val measured = topMeas + botMeas
        // Confidence is the weakest digit score across both rows, with a trailing '%' excluded,
        // and it is 0 when there are no digits.
        val conf = measured.minOfOrNull { it.score } ?: 0f
        // The count here includes non-digit entries and '%'.
        val bothFound = topChars.size >= 2 && bottomChars.size >= 2

        val reading = Reading(digitsToNumber(topChars), digitsToNumber(bottomChars), conf, bothFound)
        history.addLast(reading)
        // Only the newest historyLimit readings are kept.
        if (history.size > historyLimit) history.removeFirst()

        return FrameResult(reading, overlays, seg.dots, gray.width, gray.height)
    }

    /**
     * Only one trailing '%' is removed.
     */
    private fun stripTerminator(chars: List<DigitEntry>): List<DigitEntry> =
        if (chars.isEmpty()) chars else if (chars.last().label == '%') chars.dropLast(1) else chars

    // The decimal point is implied: the last digit is always the tenths.
    private fun digitsToNumber(chars: List<DigitEntry>): Float? {
        val digits = stripTerminator(chars).filter { it.label in '0'..'9' }
        // Labels '1','2','3' give 12.3, and '0','5' gives 0.5. Any other count of digits gives
        // null.
        return when (digits.size) {
            2 -> "${digits[0].label}.${digits[1].label}".toFloatOrNull()
            3 -> "${digits[0].label}${digits[1].label}.${digits[2].label}".toFloatOrNull()
            else -> null
        }
    }

    private fun consensusBest(values: List<Float?>): Consensus.Entry? {
        val present = values.filterNotNull()
        if (present.isEmpty()) return null
        val counts = HashMap<String, Int>()
        for (v in present) {
            // Values are grouped by their one-decimal text. Locale.US keeps '.' as the separator
            // so that toFloat can parse the key back.
            val key = String.format(Locale.US, "%.1f", v)
            counts[key] = (counts[key] ?: 0) + 1
        }
        var bestKey = ""
        var bestCount = 0
        // On a tie the result depends on HashMap iteration order.
        for ((k, c) in counts) if (c > bestCount) { bestCount = c; bestKey = k }
        // Passes the winning value, its count, and the number of non-null readings.
        return Consensus.Entry(bestKey.toFloat(), bestCount, present.size)
    }

    fun consensus(): Consensus {
        val past = history.toList()
        return Consensus(consensusBest(past.map { it.o2 }), consensusBest(past.map { it.he }))
    }

    fun reset() { history.clear() }
}
