package com.cyvirel.aipindou.core

import android.graphics.Bitmap

suspend fun generatePattern(
    aiResult: Bitmap,
    state: UiState,
    palette: List<BeadColor>,
    model: AppViewModel
): BeadPattern {
    // maxColors 0 and bgTolerance 6 are fixed; only size, palette and scale vary.
    return BeadEngine.build(
        src = aiResult,
        longSide = state.longSide,
        maxColors = 0,
        pureWhiteBackground = true,
        showCodes = true,
        palette = palette,
        bgTolerance = 6,
        colorScale = model.colorScale()
    )
}
