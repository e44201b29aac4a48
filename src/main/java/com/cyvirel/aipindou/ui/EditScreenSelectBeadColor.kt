/*
 * Picking a palette color also sets tool 0, which paints rather than erases.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState

internal fun selectBeadColor(
    index: Int,
    selected: MutableState<Int>,
    tool: MutableState<Int>,
): () -> Unit = {
    selected.value = index
    tool.value = 0
}
