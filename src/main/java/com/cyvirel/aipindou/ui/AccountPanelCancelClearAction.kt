/*
 * Dismisses the clear confirmation by setting confirmClear to false, without calling any
 * clear-history callback.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState

internal class AccountPanelCancelClearAction(private val confirmClear: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        confirmClear.value = false
    }
}
