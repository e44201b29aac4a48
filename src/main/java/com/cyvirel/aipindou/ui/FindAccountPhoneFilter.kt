/*
 * Normalises typed phone input by keeping only digits and capping it at 11 characters.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState

internal fun filterFindAccountPhone(phone: MutableState<String>, value: String) {
    phone.value = value.filter { it.isDigit() }.take(11)
}
