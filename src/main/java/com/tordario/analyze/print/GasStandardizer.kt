package com.tordario.analyze.print

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Turns a scanned O2/He reading into a gas name and computes its MOD.
 *
 * When [roundToStandard] is true, trimix is snapped to the nearest standard
 * blend (21/35, 18/45, 15/55, 12/65, 10/70, matched on helium) and nitrox O2
 * is rounded to an even percent. When false, the scanned O2/He are rounded to
 * whole percents. Nitrox at 22% O2 or less is labelled as air.
 *
 * The ppO2 limit is passed in by the caller.
 */
object GasStandardizer {

    private const val O2_MOD_FSW = 20

    private val STANDARD_TRIMIX: List<Pair<Int, Int>> = listOf(
        21 to 35,
        18 to 45,
        15 to 55,
        12 to 65,
        10 to 70,
    )

    /**
     * Maximum Operating Depth in feet:
     *   MOD(ft) = (ppO2 / FO2 − 1) × 33
     */
    fun calcMOD(o2Pct: Float, ppo2: Float): Int {
        val fo2 = o2Pct / 100f
        // A zero or negative O2 gives MOD 0 and avoids dividing by zero.
        if (fo2 <= 0f) return 0
        // Floor keeps the depth from being rounded up past the limit. For example, 32% at ppO2 1.4
        // gives (4.375 − 1) × 33 = 111.4, which becomes 111.
        return floor(((ppo2 / fo2) - 1f) * 33f).toInt()
    }

    private fun nearestStandardTrimix(scannedHe: Float): Pair<Int, Int> {
        var bestPair = STANDARD_TRIMIX[0]
        var bestDistance = Float.POSITIVE_INFINITY
        for (p in STANDARD_TRIMIX) {
            val d = abs(scannedHe - p.second)
            // Strict less-than means a tie goes to the earlier blend in the list. For example, He
            // 40 is the same distance from 35 and 45 and picks 21/35. Only He is compared, so the
            // scanned O2 is ignored.
            if (d < bestDistance) {
                bestPair = p
                bestDistance = d
            }
        }
        return bestPair
    }

    fun standardize(scannedO2: Float, scannedHe: Float, roundToStandard: Boolean, ppo2: Float): Gas {
        // Any helium of 1% or more counts as trimix, even when O2 is above 90.
        if (scannedHe >= 1f) {
            if (roundToStandard) {
                val (ro2, rhe) = nearestStandardTrimix(scannedHe)
                // He is padded to two digits, so 21/5 prints as "21/05".
                return Gas("$ro2/${rhe.toString().padStart(2, '0')}", ro2, rhe, calcMOD(ro2.toFloat(), ppo2))
            }
            val ro2 = scannedO2.roundToInt()
            val rhe = scannedHe.roundToInt()
            return Gas("$ro2/${rhe.toString().padStart(2, '0')}", ro2, rhe, calcMOD(ro2.toFloat(), ppo2))
        }

        // Above 90% O2 the gas is labelled "O2" with a fixed 20 ft MOD, and the ppO2 argument is
        // ignored.
        if (scannedO2 > 90f) {
            val ro2 = scannedO2.roundToInt()
            return Gas("O2", ro2, 0, O2_MOD_FSW)
        }

        if (roundToStandard) {
            // Rounding is to the nearest even percent. For example, 31.2 / 2 = 15.6, which rounds
            // to 16 and gives 32.
            val fio2 = ((scannedO2 / 2f).roundToInt()) * 2
            // A result of 22 or less becomes AIR, and its O2 is stored as 21 rather than the
            // scanned value.
            return if (fio2 <= 22) {
                Gas("AIR", 21, 0, calcMOD(21f, ppo2))
            } else {
                Gas("EAN$fio2", fio2, 0, calcMOD(fio2.toFloat(), ppo2))
            }
        }

        val fio2 = scannedO2.roundToInt()
        return if (fio2 <= 22) {
            Gas("AIR", 21, 0, calcMOD(21f, ppo2))
        } else {
            Gas("EAN$fio2", fio2, 0, calcMOD(fio2.toFloat(), ppo2))
        }
    }
}
