package com.tordario.analyze.scan

/**
 * Result of segmenting a mask: ordered digit crops (left→right), the bounding
 * boxes of the accepted digits in MASK pixel coordinates, sub-height dot
 * candidates in MASK pixel coordinates, reject counts per filter, and the RAW
 * (pre-filter) total component count.
 *
 * `rawCount` lets the caller see whether the segmenter itself found the
 * components at all vs. the filters dropping them.
 */
data class DigitSegments(
    val images: List<ByteArray>,
    val rects: List<Box>,
    val dots: List<Box>,
    val rawCount: Int = 0,
    val rejectTooBig: Int = 0,
    val rejectTooSmall: Int = 0,
    val rejectAspect: Int = 0,
)
