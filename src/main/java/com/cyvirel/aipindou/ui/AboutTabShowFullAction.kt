package com.cyvirel.aipindou.ui

/**
 * This is a one-way switch: nothing here ever sets showFull back to false.
 */
private class AboutTabShowFullAction(private val showFull: androidx.compose.runtime.MutableState<Boolean>) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke() {
        showFull.value = true
    }
}
