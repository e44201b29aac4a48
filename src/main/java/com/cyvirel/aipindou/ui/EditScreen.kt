/*
 * Shows an editable bead pattern and lets the user recolour or clear single cells before
 * exporting. The screen keeps its own copy of the pattern's cells and draws it as a grid of
 * circles on a canvas that can be zoomed and panned. A tap is mapped back through the same
 * transform to a cell index. Each change goes through commit, which stores an undo snapshot and
 * swaps in a new array. The palette below picks the brush color or the eraser and shows per-color
 * counts, and the export and share buttons hand the current array to the caller's callbacks when
 * canExport is true.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvirel.aipindou.core.BeadEngine
import com.cyvirel.aipindou.core.BeadPattern
import com.cyvirel.aipindou.core.T
import kotlin.math.floor

/**
 * Marker for a cell with no bead. The eraser writes it, and the canvas draws any negative index as
 * an empty dashed slot.
 */
private const val EMPTY_CELL = -1

/** 图纸微调编辑：缩放复位 / 点格子换色号 / 撤销前进。 */
@Composable
fun EditScreen(
    pattern: BeadPattern,
    canExport: Boolean,
    onBack: () -> Unit,
    onSave: (cells: IntArray) -> Unit,
    onShare: (cells: IntArray) -> Unit,
) {
    // This is a working copy, so edits never write into pattern.cells. Every change replaces the
    // whole array instead of mutating it. Because it is keyed on pattern, this value, the
    // selection and both history stacks start over when a different pattern arrives.
    var cells by remember(pattern) { mutableStateOf(pattern.cells.copyOf()) }
    // Starts on the first color the pattern actually uses, or on index 0 when every cell is
    // negative or there are no cells.
    var selectedIndex by remember(pattern) {
        mutableStateOf(pattern.cells.firstOrNull { it >= 0 } ?: 0)
    }
    // 0 = 画笔，1 = 橡皮
    var tool by remember { mutableStateOf(0) }
    // Zoom factor and pan offset in pixels for the canvas. They are not keyed on pattern, so they
    // survive a pattern change until Reset is tapped.
    var scale by remember { mutableStateOf(1f) }
    var panOffset by remember { mutableStateOf(Offset.Zero) }
    // Each stack holds full snapshots of cells, with the newest at the end.
    val undoStack = remember(pattern) { mutableStateListOf<IntArray>() }
    val redoStack = remember(pattern) { mutableStateListOf<IntArray>() }
    // Recomputed only when cells is replaced by a new array, because IntArray keys compare by
    // identity. The palette reads one count per color index from it.
    val liveCounts = remember(cells) { BeadEngine.recount(cells, pattern.colors.size) }

    // 记下当前格子供撤销（最多 60 步），清空前进栈，再换成新格子
    fun commit(next: IntArray) {
        undoStack.add(cells.copyOf())
        // Dropping index 0 discards the oldest snapshot once the limit is passed, so the 61st push
        // still leaves 60 entries.
        if (undoStack.size > 60) undoStack.removeAt(0)
        redoStack.clear()
        cells = next
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(Color(0xFFFFE3EC), Color(0xFFFFF6DC), Color(0xFFFFF0C4)))),
    ) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            // 顶栏
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back only calls onBack, which takes no arguments, so the edited cells are not
                // handed over here.
                Box(
                    Modifier.clip(RoundedCornerShape(16.dp)).background(Color(0xE6FFFFFF))
                        .clickable(onClick = onBack).padding(horizontal = 12.dp, vertical = 8.dp),
                ) { Text(T("‹ 返回", "‹ Back"), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = ink) }
                Spacer(Modifier.width(10.dp))
                Text(T("改图纸 ✏️", "Edit ✏️"), fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, color = ink)
                Spacer(Modifier.weight(1f))
                // Reset restores the identity transform without touching cells or either history
                // stack.
                Box(
                    Modifier.clip(RoundedCornerShape(16.dp)).background(Color(0xE6FFFFFF))
                        .clickable { scale = 1f; panOffset = Offset.Zero }.padding(horizontal = 12.dp, vertical = 8.dp),
                ) { Text(T("复位", "Reset"), fontSize = 12.sp, fontWeight = FontWeight.Bold, color = inkSoft) }
            }
            Text(
                T("双指缩放 / 拖动查看，点格子改成下方选中的色号", "Pinch to zoom, tap a cell to paint the selected color"),
                modifier = Modifier.fillMaxWidth(),
                fontSize = 11.sp, color = inkSoft, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            // 撤销 / 前进箭头
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Undo pops the newest snapshot and pushes the current cells onto the redo stack,
                // so Redo can return to them. The enabled flag already blocks clicks on an empty
                // stack, and the inner check repeats that guard.
                CircleArrow("↶", undoStack.isNotEmpty(), T("撤回", "Undo")) {
                    if (undoStack.isNotEmpty()) {
                        val last = undoStack.removeAt(undoStack.size - 1)
                        redoStack.add(cells.copyOf())
                        cells = last
                    }
                }
                Spacer(Modifier.width(8.dp))
                // Redo mirrors Undo: it takes the newest redo snapshot and saves the current cells
                // for undo.
                CircleArrow("↷", redoStack.isNotEmpty(), T("前进", "Redo")) {
                    if (redoStack.isNotEmpty()) {
                        val next = redoStack.removeAt(redoStack.size - 1)
                        undoStack.add(cells.copyOf())
                        cells = next
                    }
                }
            }
            Spacer(Modifier.height(6.dp))

            // 网格画布
            BoxWithConstraints(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp)
                    .clip(RoundedCornerShape(20.dp)).background(Color.White),
            ) {
                // Cells are square and sized in pixels, as the canvas draws, to fit both dimensions.
                // For example, width 360 with 30 cols gives 12, and height 600 with 40 rows gives
                // 15, so cellSize is 12.
                val cellSize = minOf(constraints.maxWidth.toFloat() / pattern.cols, constraints.maxHeight.toFloat() / pattern.rows)
                // Full box size in pixels. It is used as a pointerInput key, so the gesture
                // handler restarts when the canvas is resized.
                val canvasSize = Size(constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat())
                Canvas(
                    Modifier.fillMaxSize()
                        .pointerInput(pattern, cellSize, canvasSize) {
                            // Each gesture frame multiplies scale by that frame's zoom and adds
                            // its pan. For example, pinch steps of 1.5 and then 2 leave scale at
                            // 3. The centroid and rotation arguments are ignored.
                            detectTransformGestures { _, pan, zoom, _ ->
                                scale *= zoom
                                panOffset += pan
                            }
                        }
                        .pointerInput(pattern, cellSize, selectedIndex, tool) {
                            // Inverts the draw transform (screen = pan + scale × content) to find
                            // the tapped cell. For example, x 100 with pan 40, scale 2 and
                            // cellSize 12 gives (100 − 40) / 2 / 12 = 2.5, which is column 2.
                            // Using floor instead of toInt turns a point just left of the grid,
                            // such as −0.5, into −1, so it is rejected instead of landing in
                            // column 0.
                            detectTapGestures { tap ->
                                val col = floor((tap.x - panOffset.x) / scale / cellSize).toInt()
                                val row = floor((tap.y - panOffset.y) / scale / cellSize).toInt()
                                // Taps outside the grid are ignored. This includes the blank
                                // margin left when the grid is narrower or shorter than the box.
                                if (col < 0 || row < 0 || col >= pattern.cols || row >= pattern.rows) return@detectTapGestures
                                // Row-major index, the same layout the drawing loop decodes with i
                                // % cols and i / cols.
                                val idx = row * pattern.cols + col
                                // The eraser writes EMPTY_CELL, and the brush writes the selected
                                // palette index.
                                val newIndex = if (tool == 1) EMPTY_CELL else selectedIndex
                                // A tap that would not change the cell returns early. No duplicate
                                // snapshot lands on the undo stack, and the redo history is kept.
                                if (cells[idx] == newIndex) return@detectTapGestures
                                // commit receives a fresh copy with one cell changed, leaving the
                                // current array untouched.
                                commit(cells.copyOf().also { it[idx] = newIndex })
                            }
                        },
                ) {
                    // Translation is applied before scaling about the origin, so content point p
                    // lands on screen at pan + scale × p, which the tap handler inverts.
                    withTransform({
                        translate(panOffset.x, panOffset.y)
                        this.scale(scale, scale, pivot = Offset.Zero)
                    }) {
                        // Each bead sits 12% of a cell in from every side, so its diameter is 76%
                        // of the cell. With cellSize 12, the inset is 1.44, the diameter is 9.12
                        // and the centre of column 0 is at 6. The outline width is 7% of the cell,
                        // kept between 0.6 and 2 pixels, which gives 0.84 here.
                        val inset = cellSize * 0.12f
                        val stroke = (cellSize * 0.07f).coerceIn(0.6f, 2f)
                        for (i in cells.indices) {
                            val col = i % pattern.cols
                            val row = i / pattern.cols
                            val left = col * cellSize + inset
                            val top = row * cellSize + inset
                            val diameter = cellSize - inset * 2
                            val colorIndex = cells[i]
                            // A non-negative value indexes pattern.colors and draws a filled bead
                            // with a faint dark rim. Any negative value draws a pale disc with a
                            // dashed outline.
                            if (colorIndex >= 0) {
                                val c = pattern.colors[colorIndex]
                                drawCircle(Color(c.rgb), diameter / 2, Offset(left + diameter / 2, top + diameter / 2))
                                drawCircle(Color(0x1A000000), diameter / 2, Offset(left + diameter / 2, top + diameter / 2),
                                    style = Stroke(width = stroke))
                            } else {
                                drawCircle(Color(0xFFF3EDFE), diameter / 2, Offset(left + diameter / 2, top + diameter / 2))
                                drawCircle(Color(0xFFC6B9F0), diameter / 2, Offset(left + diameter / 2, top + diameter / 2),
                                    style = Stroke(
                                        width = stroke,
                                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f, 4f), 0f),
                                    ))
                            }
                        }
                    }
                }
            }

            // 色号条
            Spacer(Modifier.height(10.dp))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)).background(Color(0xF7FFFFFF))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(T("色号", "Color"), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = ink)
                    Spacer(Modifier.width(8.dp))
                    // In eraser mode the label explains that tapping clears a cell; otherwise it
                    // shows the selected color's code.
                    Text(
                        if (tool == 1) T("当前：橡皮（点格子清空）", "Eraser: tap to clear")
                        else T("当前：${pattern.colors[selectedIndex].code}", "Current: ${pattern.colors[selectedIndex].code}"),
                        fontSize = 11.sp, color = inkSoft,
                    )
                    Spacer(Modifier.weight(1f))
                    // Toggles between brush (0) and eraser (1). The pink background marks the
                    // eraser as active.
                    Box(
                        Modifier.clip(RoundedCornerShape(14.dp))
                            .background(if (tool == 1) Color(0xFFFFC7D8) else Color(0x33FFFFFF))
                            .clickable { tool = if (tool == 1) 0 else 1 }.padding(horizontal = 10.dp, vertical = 6.dp),
                    ) {
                        Text(T("橡皮", "Eraser"), fontSize = 11.sp, fontWeight = FontWeight.Bold, color = ink)
                    }
                }
                Spacer(Modifier.height(10.dp))
                LazyRow(Modifier.fillMaxWidth(), state = rememberLazyListState(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(pattern.colors.size) { i ->
                        val beadColor = pattern.colors[i]
                        // While the eraser is active no chip is highlighted, even though
                        // selectedIndex keeps its value.
                        val selected = tool != 1 && i == selectedIndex
                        // Tapping a chip both selects that color and switches back to the brush.
                        Column(
                            Modifier.width(64.dp).clip(RoundedCornerShape(16.dp))
                                .background(if (selected) Color(0x33FF8FB0) else Color(0xE6FFFFFF))
                                .clickable { selectedIndex = i; tool = 0 }.padding(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box(Modifier.size(22.dp).clip(CircleShape).background(Color(beadColor.rgb))
                                .border(1.dp, Color(0x1A000000), CircleShape))
                            Spacer(Modifier.height(4.dp))
                            Text(beadColor.code, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, color = ink, maxLines = 1)
                            // Shows 0 when the count list has no entry for this index.
                            Text("×${liveCounts.getOrElse(i) { 0 }}", fontSize = 9.sp, color = inkSoft, maxLines = 1)
                        }
                    }
                }
                // 导出/分享按钮
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Export and share both pass the current working array to their callbacks and
                    // are disabled unless canExport is true. Their labels and colours switch to a
                    // locked look in that case.
                    Box(
                        Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(25.dp))
                            .background(if (canExport) Brush.horizontalGradient(listOf(Color(0xFFFF8FB1), Color(0xFFFFB86B))) else SolidColor(Color(0xFFE6DFE3)))
                            .clickable(enabled = canExport) { onSave(cells) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (canExport) T("导出到相册", "Export to gallery") else T("🔒 VIP 才能导出", "🔒 VIP only"),
                            fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, color = Color.White,
                        )
                    }
                    Box(
                        Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(25.dp)).background(Color(0xFFFFFFFF))
                            .border(1.dp, Color(0x55FF7DA6), RoundedCornerShape(25.dp))
                            .clickable(enabled = canExport) { onShare(cells) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (canExport) T("分享图纸", "Share") else T("分享（VIP）", "Share (VIP)"),
                            fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
                            color = if (canExport) pinkDeep else inkSoft,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Round button for undo and redo. When disabled it dims its background, border and symbol and
 * ignores clicks.
 */
@Composable
private fun CircleArrow(symbol: String, enabled: Boolean, description: String, onClick: () -> Unit) {
    Box(
        Modifier.size(30.dp).clip(RoundedCornerShape(15.dp))
            .background(if (enabled) Color(0xE6FFFFFF) else Color(0x55FFFFFF))
            .border(1.dp, Color(if (enabled) 0x33FF7DA6 else 0x11FF7DA6), RoundedCornerShape(15.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(symbol, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = if (enabled) ink else Color(0xFFB6A3AC))
    }
}
