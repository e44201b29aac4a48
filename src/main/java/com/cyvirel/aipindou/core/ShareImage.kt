/*
 * Shares the pattern's existing chart bitmap on the IO dispatcher, named from its size and the
 * current milliseconds. A failure only sets the state error, since there is no callback.
 */
package com.cyvirel.aipindou.core

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.shareImage(pattern: BeadPattern) {
    try {
        val name = "爱拼豆_${pattern.cols}x${pattern.rows}_${System.currentTimeMillis()}"
        withContext(Dispatchers.IO) { Exporter.share(getApplication<Application>(), pattern.chart, name) }
    } catch (e: Exception) {
        _state.update { it.copy(error = "分享失败：${e.message ?: "请稍后再试"}") }
    }
}
