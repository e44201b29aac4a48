package com.cyvirel.aipindou.ui

import com.cyvirel.aipindou.core.HistoryItem

/**
 * Passes only the item's id to the callback, not the whole HistoryItem.
 */
private class AccountTabDeleteHistoryAction(private val onDeleteHistory: (kotlin.Long) -> kotlin.Unit, private val item: HistoryItem) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke() {
        onDeleteHistory(item.id)
    }
}
