/*
 * Checks the bead palette loaded through the application context. It holds 291 colours in all and
 * 221 in the set, and paletteFor and labelFor choose by those two counts. The 70 colours outside
 * the set all belong to the P, Q, R, T, Y or ZG series. It also checks that distance is zero from
 * a colour to itself, is symmetric, and puts the pale A2 nearer to A1 than the darkest colour.
 */
package com.cyvirel.aipindou.core

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MardPaletteTest {

    @Before fun load() = MardPalette.load(ApplicationProvider.getApplicationContext())

    private fun color(code: String) = MardPalette.allColors.first { it.code == code }

    @Test
    fun cardsHoldTheirSeries() {
        assertEquals(291, MardPalette.allColors.size)
        assertEquals(221, MardPalette.setColors.size)
        assertEquals(MardPalette.setColors, MardPalette.paletteFor(221))
        assertEquals(MardPalette.allColors, MardPalette.paletteFor(291))
        val extra = MardPalette.allColors - MardPalette.setColors.toSet()
        assertTrue(extra.all { c -> listOf("P", "Q", "R", "T", "Y", "ZG").any { c.code.startsWith(it) } })
        assertTrue(MardPalette.setColors.none { it.code.startsWith("ZG") || it.code.startsWith("P") })
        assertEquals("#FAF4C8", color("A1").hex)
        assertEquals("MARD 221 色号", MardPalette.labelFor(221))
        assertEquals("MARD 291 色号", MardPalette.labelFor(291))
    }

    @Test
    fun distanceIsLabDifference() {
        val a1 = color("A1")
        assertEquals(0.0, MardPalette.distance(a1, a1), 1e-9)
        // white-ish A1 is far nearer to the pale A2 than to any dark colour
        val darkest = MardPalette.allColors.minBy { it.lab[0] }
        assertTrue(MardPalette.distance(a1, color("A2")) < MardPalette.distance(a1, darkest))
        assertEquals(MardPalette.distance(a1, darkest), MardPalette.distance(darkest, a1), 1e-9)
        assertTrue(a1.lab[0] > 90 && darkest.lab[0] < 20)
    }
}
