/*
 * Turns one account pair into a bullet line, with the second value cut to its first 10 characters.
 */
package com.cyvirel.aipindou.ui

internal val FindAccountListItem: (Pair<String, String>) -> CharSequence = { entry ->
    "· ${entry.first}（${entry.second.take(10)} 注册）"
}
