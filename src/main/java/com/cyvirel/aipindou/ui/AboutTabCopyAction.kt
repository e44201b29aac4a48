/*
 * Puts the refCode string on the clipboard as an unstyled AnnotatedString, then sets copied to
 * true.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class AboutTabCopyAction(private val clipboard: ClipboardManager, private val refCode: String, private val copied: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        clipboard.setText(AnnotatedString(refCode))
        // Set only after setText returns without throwing.
        copied.value = true
    }
}
