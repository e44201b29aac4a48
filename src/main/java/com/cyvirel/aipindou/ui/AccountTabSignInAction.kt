/*
 * Forwards each invocation to onSignIn, with no arguments and no state changes.
 */
package com.cyvirel.aipindou.ui

internal class AccountTabSignInAction(private val onSignIn: () -> Unit) : () -> Unit {
    override operator fun invoke() {
        onSignIn()
    }
}
