package com.cyvirel.aipindou.core

import android.graphics.Bitmap

suspend fun generatePattern(
    aiResult: Bitmap,
    state: UiState,
    palette: List<BeadColor>,
    model: AppViewModel
): BeadPattern {
    // bgClusterNum 0 and paletteTopN 6 are fixed; only size, palette and scale vary.
    return BeadEngine.build(
        source = aiResult,
        maxSide = state.longSide,
        bgClusterNum = 0,
        enableEdgeBoost = true,
        enableContrast = true,
        palette = palette,
        paletteTopN = 6,
        colorScale = model.colorScale()
    )
}
