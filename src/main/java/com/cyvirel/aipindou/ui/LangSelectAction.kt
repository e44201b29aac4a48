package com.cyvirel.aipindou.ui

import com.cyvirel.aipindou.core.Lang

/**
 * Forwards the Lang captured at construction, whatever the current selection is.
 */
internal class LangSelectAction(private val onLang: (Lang) -> kotlin.Unit, private val item: Lang) : () -> kotlin.Unit {
    override operator fun invoke() {
        onLang(item)
    }
}
