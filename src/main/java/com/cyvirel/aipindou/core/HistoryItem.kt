package com.cyvirel.aipindou.core

import android.graphics.Bitmap

/** 历史图纸列表的一条（缩略图读不到时为 null）。 */
data class HistoryItem(
    val id: Long,
    val createdAt: Long,
    val cols: Int,
    val rows: Int,
    val beads: Int,
    val colorCount: Int,
    val mode: String,
    val thumb: Bitmap?,
)
