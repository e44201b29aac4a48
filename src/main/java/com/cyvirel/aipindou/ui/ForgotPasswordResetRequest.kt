/*
 * Reads the username, code and new-password states once and passes their values to
 * AuthApi.forgotReset, returning its string.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState
import com.cyvirel.aipindou.core.AuthApi

internal suspend fun forgotPasswordReset(
    username: MutableState<String>,
    code: MutableState<String>,
    newPassword: MutableState<String>,
): String {
    return AuthApi.forgotReset(username.value, code.value, newPassword.value)
}
