/*
 * Lists the interface languages with locale code, display name and short label.
 */
package com.cyvirel.aipindou.core

/** 支持的界面语言（默认简体中文）。 */
enum class Lang(val code: String, val label: String, val short: String) {
    ZH("zh-CN", "简体中文", "简"),
    TW("zh-TW", "繁體中文", "繁"),
    EN("en", "English", "EN"),
    ;

    companion object {
        /**
         * A null or unknown code falls back to ZH.
         */
        fun from(code: String?): Lang = entries.firstOrNull { it.code == code } ?: ZH
    }
}
