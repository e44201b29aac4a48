/*
 * Rendering runs on Dispatchers.Default and the gallery write on Dispatchers.IO, so only the
 * recount runs on the caller's context; an exception at any step skips the later steps and ends in
 * done(false).
 */
package com.cyvirel.aipindou.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * 保存编辑后的图纸：重算计数 → 用当前色号编码渲染 → 存相册。
 * 结果以提示写入 _state；[done] 收到是否成功。
 */
suspend fun AppViewModel.saveEdited(cells: IntArray, pattern: BeadPattern, done: (Boolean) -> Unit) {
    try {
        val counts = BeadEngine.recount(cells, pattern.colors.size)
        val sheet = withContext(Dispatchers.Default) {
            renderEditedSheet(pattern, cells, counts)
        }
        // The millisecond timestamp keeps repeated saves of the same grid size from sharing a
        // name.
        val name = "爱拼豆_编辑_${pattern.cols}x${pattern.rows}_${System.currentTimeMillis()}"
        withContext(Dispatchers.IO) {
            saveEditedToGallery(sheet, name)
        }
        _state.update { it.copy(toast = "编辑后的图纸已保存 🎉") }
        done(true)
    } catch (e: Exception) {
        _state.update { it.copy(toast = "保存失败：${e.message ?: "请检查存储权限"}") }
        done(false)
    }
}
