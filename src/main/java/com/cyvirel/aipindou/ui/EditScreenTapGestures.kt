/*
 * Turns taps on the edit canvas into single-cell edits. Each tap is mapped back through the pan
 * and zoom to a grid cell, and that cell is painted with the selected color or erased. The change
 * goes through commitEdit so it can be undone. Taps outside the grid, or taps that would not
 * change the cell, record nothing.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.cyvirel.aipindou.core.BeadEngine
import com.cyvirel.aipindou.core.BeadPattern
import kotlin.math.floor

internal suspend fun PointerInputScope.detectEditTapGestures(
    pattern: BeadPattern,
    base: Float,
    offset: MutableState<Offset>,
    scale: MutableState<Float>,
    cells: MutableState<IntArray>,
    tool: MutableState<Int>,
    selected: MutableState<Int>,
    undoStack: SnapshotStateList<IntArray>,
    redoStack: SnapshotStateList<IntArray>,
) {
    detectTapGestures { tap ->
        val canvasCenter = Offset(size.width / 2f, size.height / 2f)
        // Map the tap back into untransformed grid coordinates
        val point = ((tap - canvasCenter - offset.value) / scale.value) + canvasCenter
        val left = canvasCenter.x - pattern.cols * base / 2f
        val top = canvasCenter.y - pattern.rows * base / 2f
        // floor rather than truncation turns taps just left of or above the grid into negative
        // indices (for example -0.3 becomes -1), so the range check rejects them.
        val x = floor((point.x - left) / base).toInt()
        val y = floor((point.y - top) / base).toInt()
        if (x in 0 until pattern.cols && y in 0 until pattern.rows) {
            val index = y * pattern.cols + x
            // Editing a copy leaves the current array untouched until commitEdit saves it and
            // assigns the new array to the state.
            val next = cells.value.copyOf()
            // Tool 1 erases by writing EMPTY; any other tool paints the selected color index.
            val toolValue = if (tool.value == 1) BeadEngine.EMPTY else selected.value
            if (next[index] != toolValue) {
                next[index] = toolValue
                commitEdit(undoStack, redoStack, cells, next)
            }
        }
    }
}

/** 提交一次编辑：当前格子进撤销栈（最多 60 步），清空前进栈，再换成新格子。 */
internal fun commitEdit(
    undoStack: SnapshotStateList<IntArray>,
    redoStack: SnapshotStateList<IntArray>,
    cells: MutableState<IntArray>,
    next: IntArray,
) {
    undoStack.add(cells.value.copyOf())
    if (undoStack.size > 60) undoStack.removeAt(0)
    redoStack.clear()
    cells.value = next
}
