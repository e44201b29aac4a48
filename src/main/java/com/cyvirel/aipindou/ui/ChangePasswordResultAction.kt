package com.cyvirel.aipindou.ui

/** Receives the outcome of a password change; closes the dialog on success. */
internal class ChangePasswordResultAction(private val onDismiss: () -> kotlin.Unit, private val busy: androidx.compose.runtime.MutableState<Boolean>, private val message: androidx.compose.runtime.MutableState<String>) : (kotlin.Boolean, kotlin.String) -> kotlin.Unit {
    override operator fun invoke(success: kotlin.Boolean, msg: kotlin.String) {
        // Runs for both outcomes: busy is cleared and msg is stored before any dismissal.
        busy.value = false
        message.value = msg
        if (success) onDismiss()
    }
}
