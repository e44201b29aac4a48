package com.cyvirel.aipindou.ui

internal class AccountPanelClearHistoryAction(private val onClearHistory: () -> kotlin.Unit, private val confirmClear: androidx.compose.runtime.MutableState<Boolean>) : () -> kotlin.Unit {
    override operator fun invoke() {
        // Hides the confirmation first, so it closes even if onClearHistory throws.
        confirmClear.value = false
        onClearHistory()
    }
}
