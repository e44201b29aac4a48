/*
 * Checks HistoryStore on Robolectric with native graphics. A saved three-by-two pattern appears in
 * the list with its size, bead count, colour count, mode and a thumbnail. It loads back with the
 * same cells, colour codes and counts, and after delete it is gone from both list and load. A run
 * of 26 saves leaves only the newest 24, listed newest first, and clear empties the list.
 * MardPalette is loaded before each test because the pattern takes its two colours from it.
 */
package com.cyvirel.aipindou.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryStoreTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun load() = MardPalette.load(ctx)

    private fun pattern(): BeadPattern {
        val colors = MardPalette.allColors.take(2)
        // The six cells form a 3×2 grid in which -1 is an empty place and other values index the
        // two colours. Colour 0 sits in two cells and colour 1 in three, so recount gives [2, 3]
        // and the pattern holds 5 beads.
        val cells = intArrayOf(0, 1, 1, -1, 0, 1)
        val chart = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        return BeadPattern(3, 2, cells, colors, BeadEngine.recount(cells, 2), chart)
    }

    @Test
    fun saveListLoadDelete() {
        val p = pattern()
        assertEquals(true, HistoryStore.save(ctx, p, GenMode.AI))
        val item = HistoryStore.list(ctx).single()
        assertEquals(listOf(3, 2, 5, 2, "AI"), listOf(item.cols, item.rows, item.beads, item.colorCount, item.mode))
        // The thumbnail comes back 260 wide, though the chart it was saved with is only 30 wide.
        assertEquals(260, item.thumb!!.width)

        val back = HistoryStore.load(ctx, item.id)
        assertNotNull(back)
        assertArrayEquals(p.cells, back!!.cells)
        assertEquals(p.colors.map { it.code }, back.colors.map { it.code })
        assertArrayEquals(intArrayOf(2, 3), back.counts)

        HistoryStore.delete(ctx, item.id)
        assertEquals(emptyList<HistoryItem>(), HistoryStore.list(ctx))
        assertNull(HistoryStore.load(ctx, item.id))
    }

    @Test
    fun keepsTheNewest24() {
        val ids = (1..26).map {
            // Each save is stamped 5 ms later on the shadow clock, so no two saves share a clock
            // reading. That makes first() of the list the pattern just saved.
            ShadowSystemClock.advanceBy(Duration.ofMillis(5))
            HistoryStore.save(ctx, pattern(), GenMode.LOCAL)
            HistoryStore.list(ctx).first().id
        }
        val kept = HistoryStore.list(ctx).map { it.id }
        assertEquals(ids.takeLast(24).reversed(), kept)
        HistoryStore.clear(ctx)
        assertEquals(0, HistoryStore.list(ctx).size)
    }
}
