/*
 * Runs generateLocalPattern on drawn photos, with an AppViewModel built on the test Application,
 * under Robolectric's native graphics. The first test uses a 400×300 photo at a long side of 48.
 * It expects a 48×36 grid whose colours all come from the 221-colour palette, whose bead total
 * matches its non-empty cells, and whose colours include a red and a blue near the drawn shapes.
 * The second test expects the per-colour counts to match the final cells after speck removal.
 */
package com.cyvirel.aipindou.core

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocalPatternTest {

    @Test
    fun localPatternFollowsSizeAspectAndPalette() = runBlocking {
        val model = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply {
            drawColor(Color.WHITE)
            drawCircle(200f, 150f, 110f, Paint().apply { color = Color.rgb(220, 40, 60) })
            drawRect(160f, 110f, 240f, 190f, Paint().apply { color = Color.rgb(30, 60, 200) })
        }
        val palette = MardPalette.paletteFor(221)
        val p = generateLocalPattern(model, photo, model.state.value.copy(longSide = 48), palette)

        assertEquals(48, p.cols)
        // 36 keeps the photo's 4:3 shape: 48 × 300 / 400 = 36.
        assertEquals(36, p.rows)
        assertEquals(p.cols * p.rows, p.cells.size)
        assertTrue(p.colors.isNotEmpty() && p.colors.all { it in palette })
        assertEquals(p.cells.count { it >= 0 }, p.totalBeads)
        // -1 marks an empty cell, and any other value must index colors.
        assertTrue(p.cells.all { it in -1 until p.colors.size })
        // the red disc and the blue square both come out in bead colours near them
        assertTrue(p.colors.any { it.r > 180 && it.g < 110 && it.b < 120 })
        assertTrue(p.colors.any { it.b > 140 && it.r < 110 })
    }

    @Test
    fun countsFollowTheCellsAfterSpeckRemoval() = runBlocking {
        val model = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
        // one bead-sized blue square alone in red: speck removal turns it red
        val photo = Bitmap.createBitmap(384, 288, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply {
            drawColor(Color.rgb(220, 40, 60))
            // The square is 8×8 pixels. At 384 pixels over 48 beads each bead covers 8 pixels, and
            // 160 and 120 are multiples of 8, so the square fills exactly one bead.
            drawRect(160f, 120f, 168f, 128f, Paint().apply { color = Color.rgb(30, 60, 200) })
        }
        val p = generateLocalPattern(model, photo, model.state.value.copy(longSide = 48), MardPalette.paletteFor(221))

        // Each entry of counts must equal the number of cells holding that colour index. Counts
        // taken before the lone blue bead was turned red would fail here.
        assertEquals(p.colors.indices.map { i -> p.cells.count { it == i } }, p.counts.toList())
    }
}
