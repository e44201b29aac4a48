/*
 * Exercises the app shell with no account server, so the user stays logged out and not VIP. It
 * covers the home screen, photo picking and its size limit, remembered home choices, loading and
 * the result screen, saving, sharing and going back, and the pattern editor with its locked
 * exports. Photos come from photo(), a white image with a red disc and a blue square. The generate
 * helper picks one, taps generate and waits for the result screen's "钉数" label.
 */
package com.cyvirel.aipindou

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.cyvirel.aipindou.core.AppViewModel
import com.cyvirel.aipindou.core.PreferMode
import com.cyvirel.aipindou.core.Screen
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShellTest {

    @get:Rule(order = 0) val fresh = FreshStatics()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun generate(w: Int = 400, h: Int = 300) {
        rule.pickPhoto(photo(w, h, rule.activity.cacheDir))
        rule.tap("✨ 生成 Q版拼豆图纸")
        rule.awaitText("钉数")
    }

    @Test
    fun launchShowsTheHomeScreen() {
        listOf("爱拼豆", "①", "②", "③", "④", "选一张照片", "图纸大小", "生成方式", "色卡", "✨ 生成 Q版拼豆图纸")
            .forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun pickedPhotoIsPreviewedAndAHugeOneIsRefused() {
        rule.pickPhoto(photo(400, 300, rule.activity.cacheDir))
        rule.onNodeWithText("换一张 ↻").assertExists()
        rule.onNodeWithText("点我选一张照片").assertDoesNotExist()

        // A long side of 5201 pixels is refused, and the dialog names that length.
        rule.pickPhoto(photo(5201, 16, rule.activity.cacheDir))
        rule.awaitText("图片过大", substring = true)
        rule.onNodeWithText("长边 5201 像素", substring = true).assertExists()
        // 好 dismisses the dialog.
        rule.tap("好")
        rule.onNodeWithText("图片过大", substring = true).assertDoesNotExist()
    }

    @Test
    fun homeChoicesDriveTheNextPatternAndAreRemembered() {
        rule.tap("84")
        rule.tap("⚡ 本地直出")
        // the mode selector's green edge starts where the chosen cell starts
        val cell = rule.onNodeWithText("⚡ 本地直出").performScrollTo().fetchSemanticsNode().boundsInWindow
        val shot = rule.screenshot()
        // Scans the screenshot row through the cell's centre from the left for the first pixel
        // whose green exceeds its red by more than 20, and expects it within 2 px of the cell's
        // left edge.
        val edge = (0 until shot.width).first { shot.getPixel(it, cell.center.y.toInt()).let { c -> Color.green(c) - Color.red(c) > 20 } }
        assertEquals(cell.left, edge.toFloat(), 2f)
        rule.tap("291 扩展")
        // Recreating the activity shows that the choices outlive it.
        rule.activityRule.scenario.recreate()

        // A new view model built on the application context must read back all three choices, so
        // they are persisted and not held only in the old view model.
        val fresh = AppViewModel(ApplicationProvider.getApplicationContext()).state.value
        assertEquals(listOf<Any>(84, PreferMode.LOCAL, 291), listOf(fresh.longSide, fresh.preferMode, fresh.paletteMode))

        generate()
        // 400×300 at a long side of 84 gives 84×63.
        rule.onNodeWithText("84×63").assertExists()
        rule.onNodeWithText("MARD 291 色号 清单").assertExists()
        // A local pattern may carry either label, so both badges are accepted.
        rule.onNode(hasText("⚡ 本地直出") or hasText("🌱 本地兜底")).assertExists()
    }

    @Test
    fun generateShowsLoadingThenTheResult() {
        rule.tap("✨ 生成 Q版拼豆图纸")
        // Generating with no photo shows a toast instead.
        rule.await { ShadowToast.getTextOfLatestToast() == "先选一张照片吧 🐻" }

        rule.pickPhoto(photo(400, 300, rule.activity.cacheDir))
        rule.tap("✨ 生成 Q版拼豆图纸")
        // Checked before any await, while generation has not finished.
        rule.onNodeWithText("小豆正在拼图…").assertExists()
        rule.awaitText("钉数")
        val p = rule.vm.state.value.pattern!!
        rule.onNodeWithText("64×48").assertExists()
        rule.onNodeWithText("${p.totalBeads}").assertExists()
        rule.onNodeWithText("MARD 221 色号 清单").assertExists()
        p.colors.forEachIndexed { i, c ->
            rule.onNodeWithText(c.code).assertExists()
            // Several colours can share a count, so this looks for at least one matching node.
            assert(rule.onAllNodesWithText("${p.counts[i]} 颗").fetchSemanticsNodes().isNotEmpty())
        }
        rule.onNodeWithText("小豆正在拼图…").assertDoesNotExist()
    }

    @Test
    fun resultSavesSharesAndNavigates() {
        generate()
        val resolver = rule.activity.contentResolver
        val saved = ByteArrayOutputStream()
        // Captures the bytes written to the first MediaStore image Uri, so the saved PNG can be
        // decoded below.
        shadowOf(resolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        rule.tap("保存到相册")
        rule.await { ShadowToast.getTextOfLatestToast() == "已保存到相册 · Pictures/爱拼豆 🎉" }
        val insert = shadowOf(resolver).insertStatements.last()
        // The insert puts the image under Pictures/爱拼豆.
        assertEquals("Pictures/爱拼豆", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        val png = saved.toByteArray()
        assertEquals(rule.vm.state.value.pattern!!.chart.width, BitmapFactory.decodeByteArray(png, 0, png.size).width)

        rule.tap("分享图纸")
        rule.awaitSharedPng()

        rule.tap("‹ 返回")
        assertEquals(Screen.HOME, rule.vm.state.value.screen)
        rule.onNodeWithText("换一张 ↻").assertExists()
        // vm.generate reaches the result screen again without tapping through home.
        rule.vm.generate(); rule.awaitText("钉数")
        rule.tap("调尺寸重做")
        rule.onNodeWithText("图纸大小").assertExists()
        rule.vm.generate(); rule.awaitText("钉数")
        rule.tap("换一张照片")
        rule.onNodeWithText("点我选一张照片").assertExists()
        // Choosing another photo clears the image Uri.
        assertNull(rule.vm.state.value.imageUri)
    }

    @Test
    @Config(qualifiers = "xhdpi") // the grid is drawn and tapped in pixels, at any density
    fun editPaintsUndoesRedoesAndErases() {
        generate()
        rule.tap("✏️ 编辑")
        val p = rule.vm.state.value.pattern!!
        // The test takes the colour of the first non-negative cell and expects each tap on the
        // grid to paint that colour.
        val first = p.cells.first { it >= 0 }
        val code = p.colors[first].code
        val before = p.counts[first]
        // the grid canvas, in pixels: 12 dp in, 6 dp under the undo / redo row, 22 dp over the eraser's row
        val dp = rule.activity.resources.displayMetrics.density
        val top = rule.onNodeWithText("↶").fetchSemanticsNode().boundsInRoot.bottom + 6 * dp
        val bottom = rule.onNodeWithText("橡皮").fetchSemanticsNode().boundsInRoot.top - 22 * dp
        val width = rule.onRoot().fetchSemanticsNode().boundsInRoot.width - 24 * dp
        // Square cells sized to fit both ways: for example, 64 columns across 600 px give 9.375
        // px, unless the height per row is smaller.
        val size = minOf(width / p.cols, (bottom - top) / p.rows)
        val (col, row) = p.cols / 2 to p.rows / 2
        val cell = p.cells[row * p.cols + col]
        // Clicks the centre of the middle cell, 12 dp in from the left edge.
        fun tapCell() = rule.onRoot().performTouchInput { click(Offset(12 * dp + (col + 0.5f) * size, top + (row + 0.5f) * size)) }
        fun count(n: Int) = rule.onNode(hasText(code) and hasText("×$n")).assertExists()

        tapCell()
        // Painting adds a bead of that colour unless the cell already had it.
        val painted = if (cell == first) before else before + 1
        count(painted)
        rule.tap("↶"); count(before)
        rule.tap("↷"); count(painted)
        rule.tap("橡皮")
        tapCell()
        // Erasing the painted cell takes one bead back.
        count(painted - 1)

        // not VIP: both export buttons are locked
        rule.onNodeWithText("🔒 VIP 才能导出").assertExists()
        rule.tap("分享（VIP）")
        rule.tap("🔒 VIP 才能导出")
        // Runs the looper once, so any chooser or toast from the taps would be recorded.
        rule.await { true }
        val app = shadowOf(rule.activity.application)
        assert(generateSequence { app.nextStartedActivity }.none { it.action == Intent.ACTION_CHOOSER })
        assert(!ShadowToast.showedToast("编辑后的图纸已保存 🎉"))
    }
}
