/*
 * Drives MainActivity's account panel under Robolectric against the account server that
 * AccountServerRule starts on a loopback port. It covers registering, logging in and out,
 * check-in, bean exchange, refreshing, changing and resetting passwords, looking up accounts by
 * phone, and the paid-only history and edited-sheet export. The rules run in order, so library
 * statics are dropped and the aipindou.server property is set before the activity starts. Each
 * step taps through a semantics action and then polls with await or awaitText, which run the main
 * looper until the UI or the view-model state matches. Calls on accounts.server set up or read
 * server-side data between taps.
 */
package com.cyvirel.aipindou

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import com.cyvirel.aipindou.core.Screen
import com.cyvirel.aipindou.stubs.forgetSessions
import com.cyvirel.aipindou.stubs.giveBeans
import com.cyvirel.aipindou.stubs.mailedCode
import com.cyvirel.aipindou.stubs.pay
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountPanelTest {

    @get:Rule(order = 0) val fresh = FreshStatics()
    @get:Rule(order = 1) val accounts = AccountServerRule()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read takes the view model's latest state rather than the one from the
     * start of the test.
     */
    private val state get() = rule.vm.state.value

    private fun awaitToast(text: String) = rule.await { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun registerLogOutAndLogInAgain() {
        rule.openAccount()
        rule.tap("登录")
        // With both fields still empty, tapping 登录 must yield the message that account and
        // password are both needed.
        rule.awaitText("账号和密码都要填哦")

        rule.tap("关闭")
        // register begins with openAccount, which taps the home screen's account row, so the panel
        // is closed first.
        rule.register("bean")
        // A new account starts with 3 days of local generation and 1 AI use, and the "剩余 3 天"
        // check below matches the first part.
        awaitToast("注册成功：3 天本地生成 + 1 次 AI ✨")
        rule.onNodeWithText("👤 bean · 普通用户").assertExists()
        rule.onNodeWithText("剩余 3 天", substring = true).assertExists()
        rule.tap("退出登录")
        assertFalse(state.loggedIn)

        rule.login("bean", "wrong-1")
        rule.awaitText("账号或密码不对")
        // type replaces the field's text, so the wrong password is overwritten, not extended.
        rule.login("bean", "secret1")
        assertTrue(state.loggedIn)
        awaitToast("欢迎回来，bean")
    }

    @Test
    fun unreachableServerNamesTheReasonAndAddress() {
        // Binding port 0 takes a free port, and use closes it again, so a connection to it is
        // refused.
        val closed = ServerSocket(0).use { it.localPort }
        // Overrides the address that AccountServerRule set, and the expected message shows the
        // login request goes to this address.
        System.setProperty("aipindou.server", "http://127.0.0.1:$closed")
        rule.openAccount()
        rule.login("bean", "secret1")
        // The error holds two lines: the reason, then the address as host:port without the scheme.
        assertEquals("连不上服务器：连接被拒绝（后台可能没启动）\n服务器地址：127.0.0.1:$closed", state.authError)
        rule.onNodeWithText("服务器地址：127.0.0.1:$closed", substring = true).assertExists()
    }

    @Test
    fun checkInAddsOneBeanOnceADay() {
        rule.register("bean")
        rule.tap("每日签到")
        awaitToast("签到成功 +1 豆，已连续 1 天")
        rule.awaitText("豆子 1 · AI 次数 1 · 连签 1 天")
        rule.tap("每日签到")
        // A second check-in on the same day is refused, and the bean count stays at 1.
        awaitToast("今天已经签到过了，明天再来吧")
        assertEquals(1, state.beans)
    }

    @Test
    fun exchangeNeedsEnoughBeans() {
        rule.register("bean")
        rule.tap("豆子换 AI")
        awaitToast("豆子不够：5 颗豆换 1 次 AI，现在有 0 颗")
        // With 7 beans the exchange takes 5, so 7 − 5 leaves 2 beans, and the 1 AI use from
        // registration plus 1 makes 2.
        accounts.server.giveBeans("bean", 7)
        rule.tap("豆子换 AI")
        awaitToast("兑换成功：5 颗豆 → 1 次 AI")
        rule.awaitText("豆子 2 · AI 次数 2 · 连签 0 天")
    }

    @Test
    fun refreshShowsNewValuesAndALostSessionLogsOut() {
        rule.register("bean")
        accounts.server.giveBeans("bean", 4)
        // The 4 beans given on the server show up only once this refresh pulls them.
        rule.tap("刷新权益")
        awaitToast("权益已更新")
        rule.awaitText("豆子 4 · AI 次数 1 · 连签 0 天")

        // With its session gone on the server, the next refresh must log the app out.
        accounts.server.forgetSessions()
        rule.tap("刷新权益")
        rule.await { !state.loggedIn }
        rule.awaitText("登录状态已失效，请重新登录")
    }

    @Test
    fun changePassword() {
        rule.register("bean")
        rule.tap("修改密码")
        rule.type("原密码", "secret1")
        rule.type("新密码（至少 6 位）", "short")
        rule.tap("确认修改")
        // The 5-letter password fails the length check, and this is asserted right after the tap,
        // with no await.
        rule.onNodeWithText("新密码至少 6 位").assertExists()
        rule.type("新密码（至少 6 位）", "secret2")
        rule.tap("确认修改")
        // Two nodes carry this text while the dialog is open, so waiting for one means the dialog
        // has closed and the panel's button is left.
        rule.await { rule.onAllNodesWithText("修改密码").fetchSemanticsNodes().size == 1 }
        rule.tap("退出登录")
        rule.login("bean", "secret2")
        assertTrue(state.loggedIn)
    }

    @Test
    fun forgotPasswordSendsACodeAndResets() {
        rule.register("bean")
        rule.tap("退出登录")
        rule.tap("忘记密码")
        rule.type("找回的账号", "bean"); rule.type("注册邮箱", "bean@example.com")
        rule.tap("发送验证码")
        rule.awaitText("验证码已发到邮箱 bean@example.com")
        val code = accounts.server.mailedCode("bean")
        // Picks a 6-digit code that differs from the mailed one, whatever that code is.
        val wrong = if (code == "000000") "111111" else "000000"
        rule.type("6 位验证码", wrong); rule.type("新密码", "secret3")
        rule.awaitText("重置密码") // the button, waited for like the other texts that follow a request
        rule.tap("重置密码")
        rule.awaitText("验证码不对或已失效")
        rule.type("6 位验证码", code)
        rule.tap("重置密码")
        rule.awaitText("密码已重置，用新密码登录吧")
        rule.tapNode(rule.onAllNodesWithText("关闭").onLast()) // the dialog's, over the panel's
        rule.login("bean", "secret3")
        assertTrue(state.loggedIn)
    }

    @Test
    fun findAccountsByPhone() {
        rule.register("bean", phone = "13912345678")
        rule.tap("退出登录")
        rule.tap("用手机号找账号")
        rule.type("注册手机号", "1391234567")
        rule.tap("查询")
        rule.onNodeWithText("手机号要填 11 位数字").assertExists()
        rule.type("注册手机号", "13912345678")
        rule.tap("查询")
        rule.awaitText("· bean（", substring = true)
    }

    /** Registers, has the test pay for VIP, and generates a pattern (the result screen shows). */
    private fun generateAsVip() {
        rule.register("bean")
        // VIP without AI and with no credits, which the app sees only after the refresh below.
        accounts.server.pay("bean", vip = true, aiEnabled = false, credits = 0)
        rule.tap("刷新权益")
        rule.await { state.isVip }
        // Closes the panel so the home screen's generate button can be tapped.
        rule.tap("关闭")
        rule.pickPhoto(photo(400, 300, rule.activity.cacheDir))
        rule.tap("✨ 生成 Q版拼豆图纸")
        rule.awaitText("钉数")
    }

    @Test
    fun paidAccountKeepsAHistory() {
        generateAsVip()
        rule.await { state.history.size == 1 }
        rule.tap("‹ 返回")

        rule.openAccount()
        // The 400×300 photo at the default long side of 64 gives 64×48, which keeps the 4:3 ratio.
        rule.awaitText("64×48 · ${state.history[0].colorCount} 色")
        rule.tap("打开")
        rule.await { state.screen == Screen.RESULT && !state.loading }
        rule.onNodeWithText("64×48").assertExists()
        rule.tap("‹ 返回")

        // Generates again from the same photo without going through the home screen, which adds a
        // second history entry.
        rule.vm.generate()
        rule.await { state.history.size == 2 }
        rule.tap("‹ 返回")
        rule.openAccount()
        rule.onAllNodesWithText("删除")[0].let { it.assertExists(); rule.tapNode(it) }
        rule.await { state.history.size == 1 }
        rule.tap("清空")
        rule.awaitText("确定清空全部历史图纸吗？清空后找不回来。")
        // Asking to clear changes nothing until the clear is confirmed.
        assertEquals(1, state.history.size)
        rule.tap("确定清空")
        rule.await { state.history.isEmpty() }
        rule.awaitText("还没有历史图纸")
    }

    @Test
    fun paidAccountExportsTheEditedSheet() {
        generateAsVip()
        rule.tap("✏️ 编辑")
        rule.tap("导出到相册")
        awaitToast("编辑后的图纸已保存 🎉")
        rule.tap("分享图纸")
        val shared = rule.awaitSharedPng()
        // The shared PNG has the same width as the pattern's chart.
        assertEquals(state.pattern!!.chart.width, shared.width)
    }
}
