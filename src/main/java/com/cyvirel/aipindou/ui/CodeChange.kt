package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState

/**
 * Filtering here keeps the length-six check in the click handler equivalent to six digits.
 */
internal class CodeChange(private val code: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Keep only digits, at most six.
        code.value = it.filter { it.isDigit() }.take(6)
    }
}
