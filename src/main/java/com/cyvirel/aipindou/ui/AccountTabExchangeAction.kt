package com.cyvirel.aipindou.ui

/**
 * Forwards to onExchange and holds no state of its own.
 */
private class AccountTabExchangeAction(private val onExchange: () -> kotlin.Unit) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke() {
        onExchange()
    }
}
