/*
 * Sets busy to false when invoked; being private, it can be referenced only within this file.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState

private class AccountPanelBusyResetAction(private val busy: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        busy.value = false
    }
}
