package com.cyvirel.aipindou.ui

internal class NewPasswordChangeAction(private val newPassword: androidx.compose.runtime.MutableState<String>) : (kotlin.String) -> kotlin.Unit {
    /**
     * Stored as typed. The 6-character minimum is checked only at submit.
     */
    override operator fun invoke(it: kotlin.String) {
        newPassword.value = it
    }
}
