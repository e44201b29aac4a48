package com.cyvirel.aipindou.ui

import com.cyvirel.aipindou.core.T

internal class ChangePasswordButtonContent(private val busy: androidx.compose.runtime.MutableState<Boolean>) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.RowScope): kotlin.Unit {
        // Reading busy.value here recomposes the label when a submission starts and when its
        // result arrives.
        androidx.compose.material3.Text(if (busy.value) T("\u63d0\u4ea4\u4e2d\u2026", "Submitting\u2026") else T("\u786e\u8ba4\u4fee\u6539", "Confirm"), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, color = pinkDeep)
    }
}
