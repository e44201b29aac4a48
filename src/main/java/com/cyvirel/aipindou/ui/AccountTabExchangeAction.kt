package com.cyvirel.aipindou.ui

/**
 * Forwards to onExchange and holds no state of its own.
 */
internal class AccountTabExchangeAction(private val onExchange: () -> kotlin.Unit) : () -> kotlin.Unit {
    override operator fun invoke() {
        onExchange()
    }
}
