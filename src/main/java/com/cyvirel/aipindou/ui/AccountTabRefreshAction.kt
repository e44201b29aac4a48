package com.cyvirel.aipindou.ui

/**
 * Forwards to onRefresh and holds no state of its own.
 */
private class AccountTabRefreshAction(private val onRefresh: () -> kotlin.Unit) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke() {
        onRefresh()
    }
}
