/*
 * Passes the current username and email to AuthApi.forgotRequest; runForgotPasswordSend shows the
 * returned string.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState
import com.cyvirel.aipindou.core.AuthApi

internal suspend fun forgotPasswordRequest(username: MutableState<String>, email: MutableState<String>): String {
    return AuthApi.forgotRequest(username.value, email.value)
}
