/*
 * Shares an edited bead grid: color counts are recomputed from the edited cells, a sheet is
 * rendered on the Default dispatcher, and Exporter runs on IO. Any exception becomes the state
 * error, and done reports success or failure.
 */
package com.cyvirel.aipindou.core

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** 分享当前编辑结果。[done] 告知分享是否成功。 */
internal suspend fun AppViewModel.shareEdited(cells: IntArray, pattern: BeadPattern, done: (Boolean) -> Unit) {
    try {
        // 按编辑后的格子重算各色数量
        val counts = BeadEngine.recount(cells, pattern.colors.size)
        val bmp = withContext(Dispatchers.Default) {
            BeadEngine.renderSheet(pattern.cols, pattern.rows, cells, pattern.colors, counts, true, MardPalette.labelFor(_state.value.paletteMode))
        }
        // For a 29x29 pattern the name is the prefix plus "_29x29_" plus the current epoch
        // milliseconds, so shares made at different milliseconds get different names.
        val name = "爱拼豆_编辑_${pattern.cols}x${pattern.rows}_${System.currentTimeMillis()}"
        withContext(Dispatchers.IO) { Exporter.share(getApplication<Application>(), bmp, name) }
        done(true)
    } catch (e: Exception) {
        _state.update { it.copy(error = "分享失败：${e.message ?: "请稍后再试"}") }
        done(false)
    }
}
