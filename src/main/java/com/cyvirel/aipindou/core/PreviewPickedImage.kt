/*
 * Decodes a picked image URI for preview through the view model, passing 1080 rather than 1600.
 */
package com.cyvirel.aipindou.core

import android.graphics.Bitmap
import android.net.Uri

suspend fun previewPickedImage(viewModel: AppViewModel, uri: Uri): Bitmap? {
        return viewModel.decodeImage(
                uri,
                1080
            )
    }
