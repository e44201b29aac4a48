/*
 * Renders the bold pinkDeep text for the find-account search button.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.cyvirel.aipindou.core.T

@Composable
internal fun RowScope.FindAccountButtonLabel(busy: MutableState<Boolean>) {
    // Reading busy.value here makes the label recompose when onFindAccountSearchClick sets it and
    // runFindAccountSearch clears it.
    val label = if (busy.value) T("查询中…", "Checking…") else T("查询", "Search")
    Text(
        label,
        color = pinkDeep,
        fontWeight = FontWeight.Bold,
    )
}
