/*
 * Checks Prefs' recent-diver list: its default, newest-first order, the cap at five, trimmed
 * case-insensitive dedupe, dropping of blank names, and that it persists.
 */
package com.tordario.analyze.settings

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    @Test
    fun rememberDiverDedupesNewestFirstKeepsFiveIgnoresBlank() {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        assertEquals(listOf("ALEX DIVER"), prefs.recentDivers)
        listOf("Ann", "Bo", "Cy", "Di", "Ed").forEach(prefs::rememberDiver)
        // Five new names push out the default ALEX DIVER, so the list holds at most five.
        assertEquals(listOf("Ed", "Di", "Cy", "Bo", "Ann"), prefs.recentDivers)
        prefs.rememberDiver("  ann ")
        prefs.rememberDiver("   ")
        // "  ann " is trimmed and replaces "Ann" at the front, the blank name is ignored, and a
        // fresh Prefs reads the same list back.
        assertEquals(listOf("ann", "Ed", "Di", "Cy", "Bo"), Prefs(RuntimeEnvironment.getApplication()).recentDivers)
    }
}
