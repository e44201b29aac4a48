/*
 * Changes the password on the IO dispatcher and reports the server's message, or the error,
 * through onResult rather than throwing.
 */
package com.cyvirel.aipindou.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun changePassword(
    token: String,
    old: String,
    new: String,
    onResult: (Boolean, String) -> Unit
) {
    try {
        val msg = withContext(Dispatchers.IO) {
            AuthApi.changePassword(token, old, new)
        }
        onResult(true, msg)
    } catch (e: Exception) {
        // An exception with no message falls back to the fixed text.
        onResult(false, e.message ?: "修改失败")
    }
}
