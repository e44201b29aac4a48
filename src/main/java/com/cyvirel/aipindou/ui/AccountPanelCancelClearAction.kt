package com.cyvirel.aipindou.ui

/**
 * Cancel path: closes the confirmation without calling any clear-history callback.
 */
private class AccountPanelCancelClearAction(private val confirmClear: androidx.compose.runtime.MutableState<Boolean>) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke() {
        confirmClear.value = false
    }
}
