/*
 * Picks text by language: I18n.t reads a shared volatile setting for non-Compose code, and T reads
 * LocalLang from the composition. Traditional Chinese uses Tw.convert on the simplified text when
 * no explicit text is given.
 */
package com.cyvirel.aipindou.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

/** 极简国际化桥：非 Compose 代码通过它取当前语言。 */
object I18n {
    /**
     * Volatile so a change made on one thread is seen by t on others.
     */
    @Volatile var lang: Lang = Lang.ZH
    fun t(zh: String, en: String, tw: String? = null): String = when (lang) {
        Lang.ZH -> zh; Lang.EN -> en; Lang.TW -> tw ?: Tw.convert(zh)
    }

    /**
     * Returns the text unchanged whatever lang is.
     */
    fun zh(zh: String): String = zh
}

/**
 * Gives ZH when no provider sets a language.
 */
val LocalLang = compositionLocalOf { Lang.ZH }

@Composable fun currentLang(): Lang = LocalLang.current

/** 按当前语言取文案（未给繁体时由 zh 转换）。 */
@Composable
fun T(zh: String, en: String, tw: String? = null): String = when (LocalLang.current) {
    Lang.ZH -> zh; Lang.EN -> en; Lang.TW -> tw ?: Tw.convert(zh)
}
