package com.cyvirel.aipindou.ui

/**
 * Has the same effect as AccountPanelBusyResetAction: it only sets busy to false.
 */
private class AccountPanelBusyResetAltAction(private val busy: androidx.compose.runtime.MutableState<Boolean>) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke() {
        busy.value = false
    }
}
