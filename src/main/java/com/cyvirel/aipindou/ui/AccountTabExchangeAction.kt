/*
 * Calls onExchange with no arguments each time it is invoked.
 */
package com.cyvirel.aipindou.ui

internal class AccountTabExchangeAction(private val onExchange: () -> Unit) : () -> Unit {
    override operator fun invoke() {
        onExchange()
    }
}
