/*
 * Composable button label that reads busy.value, so Compose redraws it whenever busy changes.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.cyvirel.aipindou.core.T

internal class ChangePasswordButtonContent(private val busy: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // When busy is true the Submitting… text pair is chosen, otherwise the Confirm pair; both
        // render bold in pinkDeep.
        Text(if (busy.value) T("\u63d0\u4ea4\u4e2d\u2026", "Submitting\u2026") else T("\u786e\u8ba4\u4fee\u6539", "Confirm"), fontWeight = FontWeight.Bold, color = pinkDeep)
    }
}
