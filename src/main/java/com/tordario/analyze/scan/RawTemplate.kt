package com.tordario.analyze.scan

import kotlinx.serialization.Serializable

/** A single averaged template as serialized in the NCC template data asset. */
@Serializable
data class RawTemplate(
    val size: Int,
    val avg_pixels: List<Float>,   // 0-255 grayscale, size*size row-major
    val sample_count: Int = 0,
)
