/*
 * Decodes a picked image URI into a nullable bitmap through the view model, passing 1600.
 */
package com.cyvirel.aipindou.core

import android.graphics.Bitmap
import android.net.Uri

suspend fun generateSource(viewModel: AppViewModel, uri: Uri): Bitmap? {
        return viewModel.decodeImage(
                uri,
                1600
            )
    }
