/*
 * Names the image from the pattern's grid size plus a millisecond timestamp and hands it to
 * saveImageToGallery, which stores the pattern's chart bitmap.
 */
package com.cyvirel.aipindou.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * 保存图纸到相册。
 * - 在 IO 调度器上写相册。
 * - 成功或失败都以提示写入 _state。
 */
suspend fun AppViewModel.saveImage(pattern: BeadPattern) {
    try {
        val name = "爱拼豆_${pattern.cols}x${pattern.rows}_${System.currentTimeMillis()}"
        withContext(Dispatchers.IO) {
            saveImageToGallery(pattern, name)
        }
        _state.update { it.copy(toast = "已保存到相册 · Pictures/爱拼豆 🎉") }
    } catch (e: Exception) {
        // A null exception message falls back to a storage permission hint.
        _state.update { it.copy(toast = "保存失败：${e.message ?: "请检查存储权限"}") }
    }
}
