/*
 * Handles the button of a two-step password recovery form, branching on step: step 0 checks
 * username and email, then launches runForgotPasswordSend; any other step checks code and new
 * password, then runs forgotPasswordReset on the IO dispatcher. busy is set true before each
 * launch, and message shows validation errors or results.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SendOrResetClick(
    private val scope: CoroutineScope,
    private val step: MutableState<Int>,
    private val username: MutableState<String>,
    private val email: MutableState<String>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val newPassword: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (step.value == 0) {
            if (username.value.isBlank() || email.value.isBlank()) {
                message.value = "账号和邮箱都要填"
                return
            }
            busy.value = true
            // This branch never clears busy itself; busy is passed on to runForgotPasswordSend.
            scope.launch { runForgotPasswordSend(username, email, step, message, busy) }
        } else {
            if (code.value.length != 6 || newPassword.value.length < 6) {
                message.value = "验证码 6 位、新密码至少 6 位"
                return
            }
            busy.value = true
            scope.launch {
                // The reset result, or the exception's message with a fallback, becomes message;
                // busy is cleared afterwards either way.
                message.value = try {
                    withContext(Dispatchers.IO) { forgotPasswordReset(username, code, newPassword) }
                } catch (e: Exception) {
                    e.message ?: "重置失败"
                }
                busy.value = false
            }
        }
    }
}
