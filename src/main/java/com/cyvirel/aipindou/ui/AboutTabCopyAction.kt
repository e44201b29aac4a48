package com.cyvirel.aipindou.ui

/**
 * Sets the flag only after setText returns, so it never turns true if the clipboard write throws.
 */
internal class AboutTabCopyAction(private val clipboard: androidx.compose.ui.platform.ClipboardManager, private val refCode: String, private val copied: androidx.compose.runtime.MutableState<Boolean>) : () -> kotlin.Unit {
    override operator fun invoke() {
        clipboard.setText(androidx.compose.ui.text.AnnotatedString(refCode))
        copied.value = true
    }
}
