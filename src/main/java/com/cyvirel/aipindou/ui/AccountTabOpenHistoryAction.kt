/*
 * Binds one HistoryItem and, when invoked, passes its id to onOpenHistory rather than the item
 * itself.
 */
package com.cyvirel.aipindou.ui

import com.cyvirel.aipindou.core.HistoryItem

internal class AccountTabOpenHistoryAction(private val onOpenHistory: (Long) -> Unit, private val item: HistoryItem) : () -> Unit {
    override operator fun invoke() {
        onOpenHistory(item.id)
    }
}
