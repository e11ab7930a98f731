package com.tordario.analyze.scan

/** One matched digit: its box + best template guess. */
data class DigitOverlay(
    val rect: Box,
    val match: Match,
)
