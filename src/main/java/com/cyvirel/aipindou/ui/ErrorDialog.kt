/*
 * Shows the message in a modal alert with a single confirm button. The button and the dismiss
 * request both call onDismiss, so the caller must clear whatever state keeps the dialog shown.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun ErrorDialog(
    message: String,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("好") } },
        title = { Text("出错了") },
        text = { Text(message, color = ink, fontSize = 13.sp) },
        containerColor = Color.White,
    )
}
