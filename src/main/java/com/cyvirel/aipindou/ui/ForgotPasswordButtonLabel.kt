package com.cyvirel.aipindou.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.cyvirel.aipindou.core.T

@Composable
internal fun RowScope.ForgotPasswordButtonLabel(
    busy: MutableState<Boolean>,
    step: MutableState<Int>,
) {
    // Busy wins over step, so a pending request always shows the working label whatever the step.
    if (busy.value) {
        Text(
            T("处理中…", "Working…"),
            color = pinkDeep,
            fontWeight = FontWeight.Bold
        )
    } else {
        // Only step 0 reads as sending; any other step value shows the reset label.
        Text(
            if (step.value == 0) T("发送验证码", "Send code") else T("重置密码", "Reset password"),
            color = pinkDeep,
            fontWeight = FontWeight.Bold
        )
    }
}
