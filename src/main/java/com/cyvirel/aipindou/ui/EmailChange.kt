/*
 * Input handler that stores the typed email with surrounding whitespace trimmed.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState

internal class EmailChange(private val email: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        email.value = it.trim()
    }
}
