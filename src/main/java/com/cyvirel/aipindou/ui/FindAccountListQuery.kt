/*
 * Looks up accounts for the phone state's current value through AuthApi.findAccount.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState
import com.cyvirel.aipindou.core.AuthApi

internal suspend fun findAccountList(phone: MutableState<String>): List<Pair<String, String>> {
    return AuthApi.findAccount(phone.value)
}
