package com.tordario.analyze.scan

import android.content.Context
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.math.sqrt

/**
 * Loads the digit templates from a JSON asset and precomputes the NCC mean
 * and energy per label.
 */
class TemplateStore private constructor(
    val templates: List<PreparedTemplate>,
    val digitSize: Int,
) {
    companion object {
        // Extra keys in the JSON are skipped, not bound to fields.
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * @param assetName which .json in assets/ to load.
         */
        fun loadFromAssets(
            context: Context,
            assetName: String = "averaged_templates.json",
        ): TemplateStore {
            val text = context.assets.open(assetName).bufferedReader().use { it.readText() }
            val raw = json.decodeFromString(MapSerializer(String.serializer(), RawTemplate.serializer()), text)

            val out = ArrayList<PreparedTemplate>(raw.size)
            var digitSize = 0
            for ((label, tpl) in raw) {
                // Labels other than "dot", "percent" and a single digit '0'..'9' are dropped by
                // the continue in the when.
                if (label == "dot") continue
                val normalizedLabel = when (label) {
                    "percent" -> '%'
                    else -> if (label.length == 1 && label[0] in '0'..'9') label[0] else continue
                }
                // The last kept template sets digitSize, so every template is assumed to share one
                // size; mixed sizes are not detected.
                digitSize = tpl.size
                // Inverting turns dark ink on a light background into high values, e.g. a pixel of
                // 30 becomes 225.
                val data = FloatArray(tpl.avg_pixels.size) { i -> 255f - tpl.avg_pixels[i] } // invert
                // Precompute per-template mean + energy (sqrt(sum((t-mean)^2)))
                var sum = 0f
                for (v in data) sum += v
                // An empty avg_pixels gives 0/0, so mean and energy become NaN.
                val mean = sum / data.size
                var energy = 0f
                for (v in data) {
                    val d = v - mean
                    energy += d * d
                }
                // Energy is zero for a flat template, so a later NCC divide by it has no finite
                // result.
                energy = sqrt(energy)
                out.add(PreparedTemplate(normalizedLabel, data, mean, energy))
            }
            // Stable order by label character
            out.sortBy { it.label }
            // Fall back to DIGIT_SIZE when no template gave a size
            return TemplateStore(out, if (digitSize == 0) DigitSegmenter.DIGIT_SIZE else digitSize)
        }
    }
}
