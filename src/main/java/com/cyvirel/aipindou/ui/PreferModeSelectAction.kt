package com.cyvirel.aipindou.ui

import com.cyvirel.aipindou.core.PreferMode

private class PreferModeSelectAction(private val onPreferMode: (PreferMode) -> kotlin.Unit, private val mode: PreferMode) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke() {
        onPreferMode(mode)
    }
}
