/*
 * Builds one ZPL label string from a LabelVars record at 203 DPI. generate opens a format, fixes
 * print width and length in dots, then emits each field through local text and line helpers that
 * convert inch positions to dots. formatDate is separate, and callers put its result into
 * LabelVars.
 */
package com.tordario.analyze.print

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Generates the ZPL for a single 2" × 3" gas-label at 203 DPI.
 *
 * Layout (top → bottom):
 *   GAS name (large, centered)
 *   divider
 *   MOD label + value + "ft", ppO2 at the lower right
 *   divider
 *   O2% · He%
 *   divider
 *   diver
 *   date
 *
 * Positions and sizes are given in inches and converted to dots.
 */
object ZplBuilder {

    private const val DPI = 203
    private const val LABEL_W_DOTS = 406   // 2.0"
    private const val LABEL_H_DOTS = 609   // 3.0"

    /**
     * Rounds to the nearest dot, so 0.42 in × 203 = 85.26 gives 85.
     */
    private fun toDots(inches: Float): Int = (inches * DPI).roundToInt()
    /**
     * Locale.US keeps a dot as the decimal separator with one digit, so 32 prints as 32.0.
     */
    private fun fmt(v: Float): String = String.format(Locale.US, "%.1f", v)

    data class LabelVars(
        val name: String,
        val o2: Float,
        val he: Float,
        val mod: Int,
        val diver: String,
        val date: String,
        val ppo2: Float,
    )

    fun generate(v: LabelVars): String = buildString(1024) {
        append("^XA\n")
        append("^PON\n")
        append("^LH0,0\n")
        append("^LT0\n")
        append("^LS0\n")
        append("^PW").append(LABEL_W_DOTS).append('\n')
        append("^LL").append(LABEL_H_DOTS).append('\n')
        // ^CI28 selects UTF-8 encoding, so non-ASCII diver names print.
        append("^CI28\n")

        fun text(
            x: Float, y: Float,
            lines: Int, widthIn: Float,
            fontH: Float, fontW: Float,
            mode: String, text: String,
        ) {
            // ^FB sets the block width in dots, its line count, zero extra line spacing and mode
            // as justification, so C centres within the block.
            append("^FO")
                .append(toDots(x)).append(',').append(toDots(y))
                .append("^A0N,").append(toDots(fontH)).append(',').append(toDots(fontW))
                .append("^FB").append(toDots(widthIn)).append(',').append(lines).append(',').append("0,")
                .append(mode).append("^FD").append(text).append("^FS\n")
        }

        fun line(x: Float, y: Float, w: Float, thickDots: Int) {
            // The box height equals its border thickness, which gives a solid horizontal bar w
            // wide.
            append("^FO")
                .append(toDots(x)).append(',').append(toDots(y))
                .append("^GB").append(toDots(w)).append(',').append(thickDots).append(',').append(thickDots)
                .append("^FS\n")
        }

        // GAS name
        text(0.10f, 0.08f, 1, 1.80f, 0.30f, 0.28f, "C", v.name)

        line(0.05f, 0.42f, 1.90f, 3)

        // MOD
        text(0.10f, 0.48f, 1, 1.80f, 0.14f, 0.14f, "C", "MOD")
        text(0.10f, 0.62f, 1, 1.80f, 0.80f, 0.65f, "C", v.mod.toString())
        text(0.10f, 1.38f, 1, 1.80f, 0.16f, 0.14f, "C", "ft")

        // ppO2 (plain field, no field block)
        append("^FO")
            .append(toDots(1.25f)).append(',').append(toDots(1.42f))
            .append("^A0N,").append(toDots(0.10f)).append(',').append(toDots(0.10f))
            .append("^FDppO2 ").append(fmt(v.ppo2)).append("^FS\n")

        line(0.05f, 1.56f, 1.90f, 3)

        // O2 / He percents
        text(0.10f, 1.72f, 1, 0.90f, 0.35f, 0.28f, "C", fmt(v.o2))
        // O2 and He share the width as two 0.90 in blocks at x 0.10 and 1.00, each centred over
        // its caption.
        text(0.10f, 2.08f, 1, 0.90f, 0.12f, 0.12f, "C", "O2 %")
        text(1.00f, 1.72f, 1, 0.90f, 0.35f, 0.28f, "C", fmt(v.he))
        text(1.00f, 2.08f, 1, 0.90f, 0.12f, 0.12f, "C", "He %")

        line(0.05f, 2.38f, 1.90f, 3)

        // Diver / date
        text(0.10f, 2.54f, 1, 1.80f, 0.20f, 0.18f, "C", v.diver)
        text(0.10f, 2.76f, 1, 1.80f, 0.16f, 0.14f, "C", v.date)

        append("^XZ\n")
    }

    /**
     * The day is not padded, the month is spelled out in English, and the result does not depend
     * on the device locale.
     */
    fun formatDate(now: Date = Date()): String =
        SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(now)
}
