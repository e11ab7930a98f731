package com.tordario.analyze.scan

/**
 * Minimal connected-component labelling (two-pass, 4-connectivity) over a binary
 * image (non-zero = "on"/mask). Returns one bounding [Box] per component.
 *
 * Used by the [DigitSegmenter] to group mask pixels into digit blobs before
 * classifying each glyph.
 */
object ConnectedComponents {

    /**
     * @param bw       binary mask, row-major, any non-zero value = foreground (on).
     * @param w width, h height
     * @return bounding boxes of every connected foreground component.
     */
    fun label(bw: ByteArray, w: Int, h: Int): List<Box> {
        val labels = IntArray(w * h)
        var nextLabel = 1
        // Union-find parents, indexed by label; label 0 is background.
        val parent = ArrayList<Int>(64).apply { add(0) }

        // --- Pass 1: assign provisional labels, record equivalences. ---
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                val idx = row + x
                // Masking with 255 makes every non-zero byte, including negative ones, count as
                // foreground.
                if (bw[idx].toInt() and 255 == 0) continue
                val left = if (x > 0) labels[idx - 1] else 0
                val up = if (y > 0) labels[idx - w] else 0
                when {
                    left == 0 && up == 0 -> {
                        // New label.
                        labels[idx] = nextLabel
                        parent.add(nextLabel)
                        nextLabel++
                    }
                    left != 0 && up == 0 -> labels[idx] = left
                    left == 0 && up != 0 -> labels[idx] = up
                    else -> {
                        // Both set — take the smaller, union them.
                        labels[idx] = minOf(left, up)
                        union(parent, left, up)
                    }
                }
            }
        }

        // --- Pass 2: relabel & compute bounding boxes per component. ---
        val boxes = HashMap<Int, Box>()
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                val idx = row + x
                val l = labels[idx]
                if (l == 0) continue
                // Resolving through find maps every provisional label of a component to a single
                // root, which gives exactly one box per component.
                val root = find(parent, l)
                labels[idx] = root
                val box = boxes[root]
                if (box == null) boxes[root] = Box(x, y, x, y)
                else {
                    if (x < box.x1) box.x1 = x
                    if (x > box.x2) box.x2 = x
                    if (y < box.y1) box.y1 = y
                    if (y > box.y2) box.y2 = y
                }
            }
        }
        // HashMap order is unspecified, so callers must sort the boxes themselves if they need
        // them in order.
        return boxes.values.toList()
    }

    private fun find(parent: ArrayList<Int>, x: Int): Int {
        var i = x
        while (parent[i] != i) {
            // Path halving shortens the chains in place, so later finds on the same labels cost
            // less.
            parent[i] = parent[parent[i]] // path halving
            i = parent[i]
        }
        return i
    }

    private fun union(parent: ArrayList<Int>, a: Int, b: Int) {
        val ra = find(parent, a)
        val rb = find(parent, b)
        if (ra != rb) {
            // Hang the bigger root under the smaller (deterministic).
            parent[if (ra < rb) rb else ra] = if (ra < rb) ra else rb
        }
    }
}
