/*
 * Binds one PreferMode and passes it to onPreferMode when invoked; being private, it is visible
 * only in this file.
 */
package com.cyvirel.aipindou.ui

import com.cyvirel.aipindou.core.PreferMode

private class PreferModeSelectAction(private val onPreferMode: (PreferMode) -> Unit, private val mode: PreferMode) : () -> Unit {
    override operator fun invoke() {
        onPreferMode(mode)
    }
}
