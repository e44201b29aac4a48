/*
 * Forwards each invocation to onRefresh, changing no state of its own.
 */
package com.cyvirel.aipindou.ui

internal class AccountTabRefreshAction(private val onRefresh: () -> Unit) : () -> Unit {
    override operator fun invoke() {
        onRefresh()
    }
}
