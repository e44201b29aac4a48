/*
 * Input handler that stores the new password exactly as typed, with no trimming or filtering.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState

internal class NewPasswordChange(private val newPassword: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        newPassword.value = it
    }
}
