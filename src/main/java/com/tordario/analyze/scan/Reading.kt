package com.tordario.analyze.scan

/** One decoded reading. */
data class Reading(
    val o2: Float?,          // null if unknown
    val he: Float?,          // null if unknown
    val minScore: Float,
    val hasBothLines: Boolean,
)
