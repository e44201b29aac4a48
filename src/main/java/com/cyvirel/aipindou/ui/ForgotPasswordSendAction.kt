/*
 * Requests a reset code on Dispatchers.IO, then shows the reply or the error as message and clears
 * busy.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runForgotPasswordSend(
    username: MutableState<String>,
    email: MutableState<String>,
    step: MutableState<Int>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val text = try {
        val msg = withContext(Dispatchers.IO) {
            forgotPasswordRequest(username, email)
        }
        // Skipped when the request throws, so a failure leaves step unchanged.
        step.value = 1
        msg
    } catch (e: Exception) {
        e.message ?: "发送失败"
    }
    message.value = text
    busy.value = false
}
