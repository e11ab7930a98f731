package com.tordario.analyze.print

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LabelRulesTest {
    private fun std(o2: Float, he: Float, round: Boolean = true) = GasStandardizer.standardize(o2, he, round, 1.4f)

    @Test
    fun trimixSnapsByHeliumWithTiesToTheEarlierBlend() {
        assertEquals(Gas("18/45", 18, 45, 223), std(20f, 44f))
        assertEquals("21/35", std(10f, 40f).name)
        assertEquals("10/70", std(30f, 90f).name)
    }

    @Test
    fun nitroxRoundsToEvenAndLowOxygenIsAir() {
        assertEquals(Gas("EAN32", 32, 0, 111), std(31.2f, 0f))
        assertEquals(Gas("AIR", 21, 0, 187), std(22.9f, 0f))
        assertEquals("EAN24", std(23.1f, 0f).name)
    }

    @Test
    fun aboveNinetyIsOxygenWithItsFixedMod() {
        assertEquals(Gas("O2", 99, 0, 20), std(99.4f, 0f))
        assertEquals("EAN90", std(90f, 0f).name)
    }

    @Test
    fun unroundedPathKeepsWholePercentsAndModIsFloored() {
        assertEquals(Gas("EAN31", 31, 0, 116), std(31.2f, 0.4f, round = false))
        assertEquals(Gas("19/44", 19, 44, 210), std(19.4f, 43.6f, round = false))
        assertEquals("AIR", std(22.4f, 0f, round = false).name)
        assertEquals(0, GasStandardizer.calcMOD(0f, 1.4f))
    }

    @Test
    fun labelCarriesTheGasFields() {
        val zpl = ZplBuilder.generate(ZplBuilder.LabelVars("EAN32", 32.04f, 0f, 111, "ALEX DIVER", "18 December 2026", 1.4f))
        listOf("^FDEAN32^FS", "^FD111^FS", "^FD32.0^FS", "^FD0.0^FS", "^FDALEX DIVER^FS", "^FD18 December 2026^FS", "^FDppO2 1.4^FS")
            .forEach { assertTrue(it, zpl.contains(it)) }
        assertTrue(zpl.startsWith("^XA") && zpl.trimEnd().endsWith("^XZ"))
    }
}
