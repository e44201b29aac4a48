package com.cyvirel.aipindou.ui

private class OldPasswordChangeAction(private val oldPassword: androidx.compose.runtime.MutableState<String>) : kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {
    /**
     * Stored as typed. It is passed unchecked to onChange on submit.
     */
    override operator fun invoke(it: kotlin.String) {
        oldPassword.value = it
    }
}
