/*
 * Returns the view model's readBounds result for a picked URI as an Int pair.
 */
package com.cyvirel.aipindou.core

import android.net.Uri

suspend fun readPickedBounds(viewModel: AppViewModel, uri: Uri): Pair<Int, Int> {
        return viewModel.readBounds(uri)
    }
