/*
 * Grayscale pixel bytes with the frame's width and height.
 */
package com.tordario.analyze.scan

data class GrayFrame(val pixels: ByteArray, val width: Int, val height: Int)
