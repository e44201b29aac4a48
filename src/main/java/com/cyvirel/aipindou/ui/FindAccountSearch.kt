/*
 * Runs the account lookup on Dispatchers.IO, turns the list or the error into display text, then
 * publishes it and clears busy.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runFindAccountSearch(
    phone: MutableState<String>,
    result: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val text = try {
        val list = withContext(Dispatchers.IO) { findAccountList(phone) }
        if (list.isEmpty()) {
            "没有找到用这个手机号注册的账号"
        } else {
            list.joinToString("\n", transform = FindAccountListItem)
        }
    } catch (e: Exception) {
        // A failure shows the exception's message, or the fallback text when the message is null.
        e.message ?: "查询失败"
    }
    result.value = text
    busy.value = false
}
