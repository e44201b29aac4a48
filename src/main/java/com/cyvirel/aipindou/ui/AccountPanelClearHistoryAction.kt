/*
 * Closes the confirmation, then runs onClearHistory; since the flag is reset first, it stays false
 * even if the callback throws.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState

internal class AccountPanelClearHistoryAction(private val onClearHistory: () -> Unit, private val confirmClear: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        confirmClear.value = false
        onClearHistory()
    }
}
