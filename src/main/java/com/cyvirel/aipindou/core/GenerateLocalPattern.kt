/*
 * Builds a bead pattern through model.localBuild, using the state's long side, the given palette
 * and the model's color scale.
 */
package com.cyvirel.aipindou.core

import android.graphics.Bitmap

suspend fun generateLocalPattern(
    model: AppViewModel,
    src: Bitmap,
    state: UiState,
    palette: List<BeadColor>
): BeadPattern {
    return model.localBuild(
        src,
        state.longSide,
        palette,
        model.colorScale()
    )
}
