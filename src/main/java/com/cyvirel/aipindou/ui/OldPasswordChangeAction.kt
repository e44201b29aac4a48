/*
 * Text-change handler that stores each incoming string in oldPassword, replacing the previous
 * value.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState

internal class OldPasswordChangeAction(private val oldPassword: MutableState<String>) : (String) -> Unit {
    override operator fun invoke(it: String) {
        oldPassword.value = it
    }
}
