package com.cyvirel.aipindou.ui

/**
 * Forwards to onSignIn and holds no state of its own.
 */
private class AccountTabSignInAction(private val onSignIn: () -> kotlin.Unit) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke() {
        onSignIn()
    }
}
