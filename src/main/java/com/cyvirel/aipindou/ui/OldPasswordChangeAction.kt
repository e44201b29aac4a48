package com.cyvirel.aipindou.ui

internal class OldPasswordChangeAction(private val oldPassword: androidx.compose.runtime.MutableState<String>) : (kotlin.String) -> kotlin.Unit {
    /**
     * Stored as typed. It is passed unchecked to onChange on submit.
     */
    override operator fun invoke(it: kotlin.String) {
        oldPassword.value = it
    }
}
