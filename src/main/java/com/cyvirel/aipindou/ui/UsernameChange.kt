/*
 * Input handler that stores the typed username with leading and trailing whitespace removed.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState

internal class UsernameChange(private val username: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        username.value = it.trim()
    }
}
