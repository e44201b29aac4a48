/*
 * Builds the drawing lambda for the edit grid: each cell is filled with its palette color, or a
 * fixed background for EMPTY, then outlined. The grid is centered on the canvas at base pixels per
 * cell, and pan and zoom are applied around the canvas center, which is the mapping that
 * detectEditTapGestures inverts.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import com.cyvirel.aipindou.core.BeadEngine
import com.cyvirel.aipindou.core.BeadPattern

internal fun drawEditGrid(
    pattern: BeadPattern,
    base: Float,
    offset: MutableState<Offset>,
    scale: MutableState<Float>,
    cells: MutableState<IntArray>,
): DrawScope.() -> Unit = {
    val canvasCenter = Offset(size.width / 2f, size.height / 2f)
    val left = canvasCenter.x - pattern.cols * base / 2f
    val top = canvasCenter.y - pattern.rows * base / 2f
    withTransform({
        // Together these map a point p to (p - center) * scale + center + offset, so the offset
        // stays in screen pixels; at scale 2, a cell corner 10 px right of center lands 20 px
        // right, plus the offset.
        translate(offset.value.x, offset.value.y)
        scale(scale.value, scale.value, pivot = canvasCenter)
    }) {
        for (y in 0 until pattern.rows) {
            for (x in 0 until pattern.cols) {
                // Row-major, same y * cols + x indexing as taps; EMPTY is an empty cell drawn in a
                // fixed background color, other values index pattern.colors.
                val value = cells.value[y * pattern.cols + x]
                drawRect(
                    color = if (value == BeadEngine.EMPTY) Color(0xFFF8F4F6) else Color(
                        pattern.colors[value].r,
                        pattern.colors[value].g,
                        pattern.colors[value].b
                    ),
                    topLeft = Offset(left + x * base, top + y * base),
                    size = Size(base, base)
                )
                drawRect(
                    color = Color(0x33000000),
                    topLeft = Offset(left + x * base, top + y * base),
                    size = Size(base, base),
                    style = Stroke(0.6f)
                )
            }
        }
    }
}
