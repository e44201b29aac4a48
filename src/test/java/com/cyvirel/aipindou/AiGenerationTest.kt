/*
 * Checks AI generation with two loopback servers started in rule order: the account server, and
 * ArkServerRule's image server at aipindou.ark, whose renderedCount gives how many images it
 * produced. It sets up four cases: an admin login, a paid account with one AI credit, an account
 * without AI, and a stopped image server. Each case is traced to the pattern's GenMode, the
 * credits left, the render count and the toast shown. Both server properties are set before the
 * activity launches.
 */
package com.cyvirel.aipindou

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.cyvirel.aipindou.core.AppViewModel
import com.cyvirel.aipindou.core.GenMode
import com.cyvirel.aipindou.core.PreferMode
import com.cyvirel.aipindou.core.Screen
import com.cyvirel.aipindou.stubs.pay
import com.cyvirel.aipindou.stubs.renderedCount
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiGenerationTest {

    @get:Rule(order = 0) val fresh = FreshStatics()
    @get:Rule(order = 1) val accounts = AccountServerRule()
    @get:Rule(order = 2) val ark = ArkServerRule()
    @get:Rule(order = 3) val rule = createAndroidComposeRule<MainActivity>()

    private val state get() = rule.vm.state.value

    /**
     * Logs in as AppViewModel.ADMIN_USER, waits for the toast saying all features are on, and
     * closes the panel.
     */
    private fun loginAdmin() {
        rule.openAccount()
        rule.login(AppViewModel.ADMIN_USER, "<ADMIN_PASSWORD>")
        rule.await { ShadowToast.getTextOfLatestToast() == "管理员登录成功，全部功能已开启" }
        rule.tap("关闭")
    }

    /** Picks a photo and generates in mode AI; returns once the result screen shows. */
    private fun generateWithAi() {
        rule.tap("✨ AI 补画")
        assertEquals(PreferMode.AI, state.preferMode)
        // Picks a photo only when none is previewed yet, and otherwise reuses the one already
        // shown.
        if (state.preview == null) rule.pickPhoto(photo(400, 300, rule.activity.cacheDir))
        rule.tap("✨ 生成 Q版拼豆图纸")
        rule.awaitText("钉数")
    }

    @Test
    fun adminGetsThePatternBuiltFromTheRenderedImage() {
        loginAdmin()
        generateWithAi()
        assertEquals(GenMode.AI, state.mode)
        // One image was rendered, and the pattern keeps the 4:3 ratio of the 400×300 photo.
        assertEquals(1, ark.server.renderedCount())
        rule.onNodeWithText("✨ AI Q版").assertExists()
        rule.onNodeWithText("64×48").assertExists()
    }

    @Test
    fun aPaidAccountSpendsACreditThenFallsBackWithTheServersMessage() {
        rule.register("bean")
        accounts.server.pay("bean", vip = false, aiEnabled = true, credits = 1)
        rule.tap("刷新权益")
        rule.await { state.aiEnabled && state.credits == 1 }
        rule.tap("关闭")

        generateWithAi()
        // The one credit is spent on the single rendered image.
        assertEquals(listOf<Any>(GenMode.AI, 0, 1), listOf(state.mode, state.credits, ark.server.renderedCount()))
        rule.tap("‹ 返回")

        // With no credits left, the next generation falls back to local, renders nothing more and
        // says the AI uses are spent.
        rule.tap("✨ 生成 Q版拼豆图纸")
        rule.awaitText("钉数")
        rule.await { ShadowToast.getTextOfLatestToast() == "AI 次数用完了，签到攒豆可以兑换" }
        assertEquals(listOf<Any>(GenMode.LOCAL_FALLBACK, 1), listOf(state.mode, ark.server.renderedCount()))
        rule.onNodeWithText("🌱 本地兜底").assertExists()
    }

    @Test
    fun anUnpaidAccountIsLockedToTheLocalPattern() {
        rule.register("bean")
        rule.tap("关闭")
        rule.onNodeWithText("🔒 未开通").assertExists()
        rule.tap("🔒 未开通")
        // Tapping the locked chip leaves the choice at AUTO.
        assertEquals(PreferMode.AUTO, state.preferMode)
        rule.pickPhoto(photo(400, 300, rule.activity.cacheDir))
        rule.tap("✨ 生成 Q版拼豆图纸")
        rule.awaitText("钉数")
        rule.await { ShadowToast.getTextOfLatestToast() == "AI 补画还没开通，先用本地生成（管理员开通后重启即可用）" }
        // No request reached the image server.
        assertEquals(0, ark.server.renderedCount())
        assertEquals(Screen.RESULT, state.screen)
    }

    @Test
    fun aStoppedServiceFallsBackToTheLocalPattern() {
        loginAdmin()
        // The server is stopped after the admin login, so AI is still chosen but its request
        // cannot reach the server.
        ark.server.stop()
        generateWithAi()
        rule.await { ShadowToast.getTextOfLatestToast() == "AI 暂时用不了，先用本地结果凑一张" }
        assertEquals(GenMode.LOCAL_FALLBACK, state.mode)
        rule.onNodeWithText("🌱 本地兜底").assertExists()
    }
}
