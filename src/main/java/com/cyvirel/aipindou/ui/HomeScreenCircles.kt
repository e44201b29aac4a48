/*
 * Draws five translucent decorative circles scaled to the canvas, and exposes them as a DrawScope
 * lambda that a Canvas can run.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

fun HomeScreenCircles(draw: DrawScope) {
    val w = draw.size.width
    val h = draw.size.height
    // Radii scale with width only and centres with both sides, e.g. on 1000×2000 this circle has
    // radius 90 at (880, 200).
    draw.drawCircle(Color(0x33FFFFFF), w * 0.09f, Offset(w * 0.88f, h * 0.10f))
    draw.drawCircle(Color(0x22FF9EC0), w * 0.05f, Offset(w * 0.10f, h * 0.06f))
    draw.drawCircle(Color(0x22FFD34E), w * 0.055f, Offset(w * 0.06f, h * 0.62f))
    draw.drawCircle(Color(0x22FFFFFF), w * 0.045f, Offset(w * 0.93f, h * 0.72f))
    draw.drawCircle(Color(0x1AFF7DA6), w * 0.030f, Offset(w * 0.18f, h * 0.90f))
}

/** 首页背景装饰圆点，交给 Canvas 画。 */
fun homeScreenBackdrop(): DrawScope.() -> Unit = { HomeScreenCircles(this) }
