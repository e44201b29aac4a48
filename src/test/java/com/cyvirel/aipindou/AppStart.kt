package com.cyvirel.aipindou

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the stand-ins of stubs/ on this machine, points the app at
 * them, runs MainActivity in its host, Robolectric, and leaves what it shows in
 * target/start-home.png. Not a test: surefire picks it only by name (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {

    @get:Rule(order = 0) val fresh = FreshStatics()
    @get:Rule(order = 1) val accounts = AccountServerRule()
    @get:Rule(order = 2) val ark = ArkServerRule()
    @get:Rule(order = 3) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.await { true }
        val shot = rule.screenshot()
        val file = File("target/start-home.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity is showing; screenshot: ${file.absolutePath}")
        println("account server stand-in: " + System.getProperty("aipindou.server"))
        println("image-generation stand-in: " + System.getProperty("aipindou.ark"))
    }
}
