/*
 * Text-change handler that stores each incoming string in newPassword, replacing the old value
 * whole.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState

internal class NewPasswordChangeAction(private val newPassword: MutableState<String>) : (String) -> Unit {
    override operator fun invoke(it: String) {
        newPassword.value = it
    }
}
