/*
 * A matched character label together with its similarity score.
 */
package com.tordario.analyze.scan

data class Match(val label: Char, val score: Float)
