/*
 * Forwards each invocation straight to onClearHistory, with no confirmation step of its own.
 */
package com.cyvirel.aipindou.ui

internal class AccountTabClearHistoryAction(private val onClearHistory: () -> Unit) : () -> Unit {
    override operator fun invoke() {
        onClearHistory()
    }
}
