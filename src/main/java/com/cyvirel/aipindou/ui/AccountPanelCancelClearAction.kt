package com.cyvirel.aipindou.ui

/**
 * Cancel path: closes the confirmation without calling any clear-history callback.
 */
internal class AccountPanelCancelClearAction(private val confirmClear: androidx.compose.runtime.MutableState<Boolean>) : () -> kotlin.Unit {
    override operator fun invoke() {
        confirmClear.value = false
    }
}
