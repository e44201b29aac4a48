/*
 * Clears stored history, using the view model's Application as context.
 */
package com.cyvirel.aipindou.core

suspend fun clearHistory(model: AppViewModel) {
    HistoryStore.clear(model.getApplication())
}
