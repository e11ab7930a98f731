/*
 * A labelled gas: name, O2 and He percents, and MOD.
 */
package com.tordario.analyze.print

data class Gas(val name: String, val o2: Int, val he: Int, val mod: Int)
