package com.cyvirel.aipindou.core

import android.app.Application

/** 读取历史记录列表 */
suspend fun AppViewModel.listHistory(): List<HistoryItem> =
    HistoryStore.list(getApplication<Application>())
