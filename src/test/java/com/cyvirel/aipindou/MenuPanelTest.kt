/*
 * Tests the side menu: the language switch, colour precision, and the about section with the
 * referral code, with the account server running. restarted builds a fresh AppViewModel on the
 * application context, so its state shows which choices were persisted.
 */
package com.cyvirel.aipindou

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.cyvirel.aipindou.core.AppViewModel
import com.cyvirel.aipindou.core.Lang
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MenuPanelTest {

    @get:Rule(order = 0) val fresh = FreshStatics()
    @get:Rule(order = 1) val accounts = AccountServerRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun restarted() = AppViewModel(ApplicationProvider.getApplicationContext()).state.value

    private fun openMenu() {
        rule.tap("☰")
        rule.awaitText("颜色精细程度")
    }

    @Test
    fun languageChangesTheHomeScreenAndIsRemembered() {
        openMenu()
        rule.tap("繁體中文")
        // Traditional Chinese labels must appear both on the home screen and in the menu.
        listOf("選一張照片", "圖紙大小", "點我選一張照片", "✨ 生成 Q版拼豆圖紙", "照片越乾淨，圖紙越好看", "顏色精細程度")
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.tap("English")
        rule.tap("Close")
        rule.onNodeWithText("Pick a photo").assertExists()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("✨ Generate pattern").assertExists()
        // The English choice survives in a newly built view model.
        assertEquals(Lang.EN, restarted().lang)
    }

    @Test
    fun precisionDrivesTheNextLocalPatternAndIsRemembered() {
        // a rainbow with many colours: the colour scale decides how many beads colours stay
        val bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        for (x in 0 until 320) for (y in 0 until 240) {
            // Hue runs across x, while saturation rises from 0.3 to 1 and value falls from 1 to
            // 0.5 down y, so the photo has many distinct colours.
            bmp.setPixel(x, y, Color.HSVToColor(floatArrayOf(x * 360f / 320, 0.3f + 0.7f * y / 240, 1f - 0.5f * y / 240)))
        }
        val file = File(rule.activity.cacheDir, "rainbow.png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        rule.pickPhoto(Uri.fromFile(file))
        // Sets a precision in the menu, checks the colour scale it maps to, generates, and returns
        // the pattern's colour count.
        fun colorsAt(label: String, scale: Float): Int {
            openMenu()
            rule.tap(label)
            rule.tap("关闭")
            assertEquals(scale, rule.vm.colorScale())
            rule.vm.generate()
            rule.awaitText("钉数")
            rule.tap("‹ 返回")
            return rule.vm.state.value.pattern!!.colorCount
        }
        val coarse = colorsAt("0 · 省色", 0.72f)
        val fine = colorsAt("2 · 细腻", 1.32f)
        // The finer scale must keep more colours than the coarse one.
        assertTrue("$coarse < $fine", coarse < fine)
        // Precision 2 comes from the last pick and is read back after a restart.
        assertEquals(2, restarted().precision)
    }

    @Test
    fun aboutShowsTheFullTextAndCopiesTheReferralCode() {
        rule.register("bean")
        rule.tap("关闭")
        openMenu()
        // The full about text stays hidden until it is expanded.
        rule.onNodeWithText("会员的每张图纸都会存进历史", substring = true).assertDoesNotExist()
        // The about text shows the version and the server's host:port.
        rule.onNodeWithText("版本 1.3.1 · 服务器 127.0.0.1:${accounts.server.port()}").assertExists()
        rule.tap("展开全文")
        rule.onNodeWithText("会员的每张图纸都会存进历史", substring = true).assertExists()

        val code = rule.vm.state.value.refCode
        rule.onNodeWithText("我的邀请码 $code").assertExists()
        rule.tap("复制")
        rule.awaitText("已复制 ✔")
        val clip = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds exactly the referral code.
        assertEquals(code, clip.primaryClip!!.getItemAt(0).text.toString())
    }
}
