package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState

/** Receives the outcome of a password change; closes the dialog on success. */
internal class ChangePasswordResultAction(private val onDismiss: () -> Unit, private val busy: MutableState<Boolean>, private val message: MutableState<String>) : (Boolean, String) -> Unit {
    override operator fun invoke(success: Boolean, msg: String) {
        // Runs for both outcomes: busy is cleared and msg is stored before any dismissal.
        busy.value = false
        message.value = msg
        if (success) onDismiss()
    }
}
