/*
 * Holds a finished bead grid. The cells index into colors, and localFriendly judges quality from
 * the colour count, noise and error.
 */
package com.cyvirel.aipindou.core

import android.graphics.Bitmap

/** 出图结果：网格 + 色表 + 使用数统计 + 色表图对象 */
data class BeadPattern(
    val cols: Int,
    val rows: Int,
    val cells: IntArray,          // 长度 cols*rows，存色表索引
    val colors: List<BeadColor>,
    val counts: IntArray,
    val chart: Bitmap,
    val noiseRatio: Float = 0f,
    val meanErr: Float = 0f,
) {
    /**
     * Recomputed on every access by summing counts.
     */
    val totalBeads: Int get() = counts.sum()
    val colorCount: Int get() = colors.size
    /** 本地出图是否足够好：2~24 色，噪点占比与平均色差都不超过阈值 */
    val localFriendly: Boolean
        get() = colorCount >= 2 && colorCount < 25 &&
            noiseRatio <= 0.18f && meanErr <= 12.0f
}
