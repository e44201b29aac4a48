package com.cyvirel.aipindou.ui

/**
 * Only clears busy. Deciding when the work has ended is left to the caller.
 */
private class AccountPanelBusyResetAction(private val busy: androidx.compose.runtime.MutableState<Boolean>) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke() {
        busy.value = false
    }
}
