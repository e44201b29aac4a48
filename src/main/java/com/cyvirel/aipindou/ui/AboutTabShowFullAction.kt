package com.cyvirel.aipindou.ui

/**
 * This is a one-way switch: nothing here ever sets showFull back to false.
 */
internal class AboutTabShowFullAction(private val showFull: androidx.compose.runtime.MutableState<Boolean>) : () -> kotlin.Unit {
    override operator fun invoke() {
        showFull.value = true
    }
}
