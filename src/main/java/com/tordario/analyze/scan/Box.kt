package com.tordario.analyze.scan

/**
 * Inclusive pixel bounds; ConnectedComponents widens them in place as it meets more pixels.
 */
data class Box(var x1: Int, var y1: Int, var x2: Int, var y2: Int) {
    val width: Int get() = x2 - x1 + 1
    val height: Int get() = y2 - y1 + 1
}
