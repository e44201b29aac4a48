/*
 * Sets showFull to true when invoked; nothing in this class ever sets it back to false.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState

internal class AboutTabShowFullAction(private val showFull: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        showFull.value = true
    }
}
