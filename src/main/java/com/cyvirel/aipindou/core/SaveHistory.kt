package com.cyvirel.aipindou.core

import android.app.Application

/** 保存到本地历史。 */
suspend fun AppViewModel.saveHistory(pattern: BeadPattern, mode: GenMode): Boolean =
    HistoryStore.save(getApplication<Application>(), pattern, mode)
