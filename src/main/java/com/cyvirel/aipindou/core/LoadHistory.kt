package com.cyvirel.aipindou.core

import android.app.Application

/** 读取一条历史记录 */
suspend fun AppViewModel.loadHistory(id: Long): BeadPattern? =
    HistoryStore.load(getApplication<Application>(), id)
