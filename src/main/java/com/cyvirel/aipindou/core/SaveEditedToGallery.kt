package com.cyvirel.aipindou.core

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri

/** 把编辑后的图纸写入相册，返回 Uri。 */
suspend fun AppViewModel.saveEditedToGallery(sheet: Bitmap, name: String): Uri =
    Exporter.saveToGallery(getApplication<Application>(), sheet, name)
