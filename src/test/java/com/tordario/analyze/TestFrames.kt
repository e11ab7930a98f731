package com.tordario.analyze

import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer

/** Camera frames for the tests: bright block digits on dark inside the centred scan box. */
object TestFrames {
    const val SIZE = 1000
    private const val CELL = 18
    private const val STRIDE = SIZE + 24
    private val FONT = listOf(
        "###,#.#,#.#,#.#,###", "##.,.#.,.#.,.#.,###", "###,..#,###,#..,###", "###,..#,###,..#,###",
        "#.#,#.#,###,..#,..#", "###,#..,###,..#,###", "###,#..,###,#.#,###", "###,..#,..#,..#,..#",
        "###,#.#,###,#.#,###", "###,#.#,###,..#,###",
    )
    /** A percent sign in half-width columns, in one piece: two blobs and the stroke between. */
    private const val PERCENT = "##..##,#####.,..##..,.#####,##..##"

    class Image(private val bytes: ByteArray, override val height: Int) : ImageProxy {
        var closed = false
        override val width = SIZE
        override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            override val rowStride = STRIDE
            override val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
        })
        override fun close() { closed = true }
    }

    /**
     * A frame SIZE wide showing [top] (O₂) above [bottom] (He), digits, '.' and '%', inside the
     * scan box of a viewport with the frame's aspect; null rows stay blank.
     */
    fun frame(top: String?, bottom: String?, height: Int = SIZE): Image {
        val px = ByteArray(STRIDE * height) { 30 }
        fun fill(x: Int, y: Int, w: Int = CELL) {
            for (dy in 0 until CELL) for (dx in 0 until w) px[(y + dy) * STRIDE + x + dx] = 220.toByte()
        }
        fun row(text: String, y: Int) {
            var x = 230
            for (c in text) {
                if (c == '.') { fill(x, y + 4 * CELL); x += 2 * CELL; continue }
                val w = if (c == '%') CELL / 2 else CELL
                val rows = (if (c == '%') PERCENT else FONT[c - '0']).split(',')
                for (r in 0 until 5) for (k in rows[r].indices) if (rows[r][k] == '#') fill(x + k * w, y + r * CELL, w)
                x += 4 * CELL
            }
        }
        top?.let { row(it, (height - 300) / 2 + 15) }
        bottom?.let { row(it, (height - 300) / 2 + 150) }
        return Image(px, height)
    }
}
