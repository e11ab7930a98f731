/*
 * Holds one recognized character's horizontal position, label and match score.
 */
package com.tordario.analyze.scan

data class DigitEntry(val x: Int, val label: Char, val score: Float)
