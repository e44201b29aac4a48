/*
 * Checks the phone length, marks the search busy and launches runFindAccountSearch, which later
 * clears busy.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun onFindAccountSearchClick(
    scope: CoroutineScope,
    phone: MutableState<String>,
    result: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    if (phone.value.length != 11) {
        result.value = "手机号要填 11 位数字"
        return
    }
    // Set before launching so the button label switches at once; runFindAccountSearch resets it.
    busy.value = true
    scope.launch { runFindAccountSearch(phone, result, busy) }
}
