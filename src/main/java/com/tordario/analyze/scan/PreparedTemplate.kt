/*
 * Carries a label character, a float array and two float values.
 */
package com.tordario.analyze.scan

data class PreparedTemplate(
    val label: Char,
    val inverted: FloatArray,
    val meanA: Float,
    val denA: Float,
)
