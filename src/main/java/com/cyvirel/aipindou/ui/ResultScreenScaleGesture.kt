/*
 * Applies each gesture's zoom factor to a shared scale state and clamps the result to 1..5;
 * centroid, pan and rotation are ignored.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ResultScreenScaleGesture(
    private val scale: MutableState<Float>
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(centroid: Offset, pan: Offset, zoom: Float, rotation: Float) {
        scale.value = (scale.value * zoom).coerceIn(1f, 5f)
    }
}
