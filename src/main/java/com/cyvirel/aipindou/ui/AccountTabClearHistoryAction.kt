package com.cyvirel.aipindou.ui

/**
 * Calls onClearHistory directly and, unlike the panel action, touches no confirmation state.
 */
private class AccountTabClearHistoryAction(private val onClearHistory: () -> kotlin.Unit) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke() {
        onClearHistory()
    }
}
