/*
 * Removes the history entry with this id, using the view model's Application context.
 */
package com.cyvirel.aipindou.core

suspend fun deleteHistory(model: AppViewModel, id: Long) {
    HistoryStore.delete(model.getApplication(), id)
}
