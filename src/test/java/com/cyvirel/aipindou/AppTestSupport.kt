package com.cyvirel.aipindou

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.cyvirel.aipindou.stubs.AccountServer
import com.cyvirel.aipindou.stubs.ArkServer
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.cyvirel.aipindou.core.AppViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Library statics outlive a test, while every test has a new Application and data folders:
 * AndroidViewModelFactory keeps the first Application, FileProvider the first cache folder.
 * Both are dropped before each test's activity starts (rule order 0).
 */
class FreshStatics : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** What the activity's window shows, drawn into a bitmap. */
fun AppRule.screenshot(): Bitmap {
    val decor = activity.window.decorView
    return Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
}

/** Lets the main looper's clock run and background work finish until [done] holds. */
fun AppRule.await(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (true) {
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
        waitForIdle()
        if (done()) return
        check(System.nanoTime() < end) { "timed out" }
        Thread.sleep(10)
    }
}

fun AppRule.awaitText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Clicks through the node's semantics action, as accessibility does. */
fun SemanticsNodeInteractionsProvider.tap(text: String, substring: Boolean = false) =
    tapNode(onNodeWithText(text, substring))

fun SemanticsNodeInteractionsProvider.tapNode(node: SemanticsNodeInteraction) {
    node.performSemanticsAction(SemanticsActions.OnClick)
}

val AppRule.vm: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

/** A PNG photo: white with a red disc and a blue square, as a file Uri. */
fun photo(w: Int, h: Int, dir: File): Uri {
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    Canvas(bmp).apply {
        drawColor(Color.WHITE)
        val r = minOf(w, h) * 0.35f
        drawCircle(w / 2f, h / 2f, r, Paint().apply { color = Color.rgb(220, 40, 60) })
        drawRect(w / 2f - r / 3, h / 2f - r / 3, w / 2f + r / 3, h / 2f + r / 3, Paint().apply { color = Color.rgb(30, 60, 200) })
    }
    val file = File(dir, "photo_${w}x$h.png")
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

/** Taps the home photo card and answers the system picker with [uri]. */
fun AppRule.pickPhoto(uri: Uri) {
    tap(if (vm.state.value.preview == null) "点我选一张照片" else "换一张 ↻")
    val shadow = shadowOf(activity as ComponentActivity)
    val request = shadow.nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
    assertEquals("image/*", request.intent.type)
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    await { vm.state.value.preview != null || vm.state.value.error != null }
}

/** Starts the account server stand-in on a free loopback port and points the app at it. */
class AccountServerRule : ExternalResource() {
    lateinit var server: AccountServer
    override fun before() {
        server = AccountServer(0)
        System.setProperty("aipindou.server", "http://127.0.0.1:${server.port()}")
    }
    override fun after() {
        server.stop()
        System.clearProperty("aipindou.server")
    }
}

/** Starts the image-generation stand-in on a free loopback port and points ArkClient at it. */
class ArkServerRule : ExternalResource() {
    lateinit var server: ArkServer
    override fun before() {
        server = ArkServer(0)
        System.setProperty("aipindou.ark", server.endpoint())
    }
    override fun after() {
        server.stop()
        System.clearProperty("aipindou.ark")
    }
}

/** Opens the account panel from the home screen's account row. */
fun AppRule.openAccount() {
    val s = vm.state.value
    tap(if (s.loggedIn) "👤 ${s.username} · " else "👤 未登录 · 点我登录", substring = s.loggedIn)
    awaitText("我的账号")
}

fun AppRule.type(label: String, text: String) = onNodeWithText(label).performTextReplacement(text)

/** Registers through the panel (which logs in too) and waits for the login. */
fun AppRule.register(user: String, password: String = "secret1", phone: String = "13800000000") {
    openAccount()
    tap("没有账号？去注册")
    type("账号", user); type("密码", password); type("手机号", phone); type("邮箱", "$user@example.com")
    tap("注册并登录")
    await { vm.state.value.loggedIn && !vm.state.value.authBusy }
}

fun AppRule.login(user: String, password: String) {
    type("账号", user); type("密码", password)
    tap("登录")
    await { !vm.state.value.authBusy && (vm.state.value.loggedIn || vm.state.value.authError != null) }
}

/** The share chooser that Exporter.share started: its stream Uri opens to a PNG. */
fun AppRule.awaitSharedPng(): Bitmap {
    val app = shadowOf(activity.application)
    var chooser: Intent? = null
    await {
        chooser = generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
        chooser != null
    }
    assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
    @Suppress("DEPRECATION")
    val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    @Suppress("DEPRECATION")
    val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals("content", uri.scheme)
    val bmp = activity.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
    assertNotNull(bmp)
    return bmp
}
