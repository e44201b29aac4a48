package com.cyvirel.aipindou.core

import android.graphics.Bitmap

/** 用当前色号编码渲染编辑后的图纸。 */
suspend fun AppViewModel.renderEditedSheet(pattern: BeadPattern, cells: IntArray, counts: IntArray): Bitmap =
    BeadEngine.renderSheet(
        pattern.cols, pattern.rows, cells, pattern.colors, counts,
        true, MardPalette.labelFor(_state.value.paletteMode),
    )
