/*
 * Checks the new password's length, then sets busy and calls onChange with both passwords and a
 * ChangePasswordResultAction that later clears busy, stores the message and dismisses on success.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState
import com.cyvirel.aipindou.core.I18n

internal class ChangePasswordSubmitAction(private val onChange: (String, String, (Boolean, String) -> Unit) -> Unit, private val newPassword: MutableState<String>, private val message: MutableState<String>, private val busy: MutableState<Boolean>, private val oldPassword: MutableState<String>, private val onDismiss: () -> Unit) : () -> Unit {
    override operator fun invoke() {
        val np = newPassword.value
        // A length under 6, such as 5 characters, sets the message and returns before busy is set
        // or onChange runs; exactly 6 passes.
        if (np.length < 6) {
            message.value = I18n.t("\u65b0\u5bc6\u7801\u81f3\u5c11 6 \u4f4d", "New password needs 6+ chars"); return
        }
        busy.value = true
        onChange(oldPassword.value, np, ChangePasswordResultAction(onDismiss, busy, message))
    }
}
