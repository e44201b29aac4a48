/*
 * Binds one HistoryItem at construction and, when invoked, passes only that item's id to
 * onDeleteHistory.
 */
package com.cyvirel.aipindou.ui

import com.cyvirel.aipindou.core.HistoryItem

internal class AccountTabDeleteHistoryAction(private val onDeleteHistory: (Long) -> Unit, private val item: HistoryItem) : () -> Unit {
    override operator fun invoke() {
        onDeleteHistory(item.id)
    }
}
