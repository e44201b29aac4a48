/*
 * Binds one Lang at construction and passes it to onLang when invoked.
 */
package com.cyvirel.aipindou.ui

import com.cyvirel.aipindou.core.Lang

internal class LangSelectAction(private val onLang: (Lang) -> Unit, private val item: Lang) : () -> Unit {
    override operator fun invoke() {
        onLang(item)
    }
}
