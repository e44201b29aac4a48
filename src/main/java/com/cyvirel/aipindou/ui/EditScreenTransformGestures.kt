package com.cyvirel.aipindou.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectEditTransformGestures(
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
) {
    detectTransformGestures { centroid, pan, zoom, _ ->
        val oldScale = scale.value
        // Clamped to 1x–12x, so the offset correction below uses the ratio actually applied rather
        // than the raw zoom; at a limit that ratio is 1 and only pan moves.
        scale.value = (scale.value * zoom).coerceIn(1f, 12f)
        val canvasCenter = Offset(size.width / 2f, size.height / 2f)
        val centroidFromCenter = centroid - canvasCenter
        // Keep the point under the gesture centroid fixed while zooming: the existing offset scales
        // by the same ratio as the content.
        offset.value = offset.value * (scale.value / oldScale) + pan + centroidFromCenter * (1f - scale.value / oldScale)
    }
}
