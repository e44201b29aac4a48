package com.cyvirel.aipindou.core

import android.app.Application
import android.net.Uri

/** 把图纸写入相册，返回 Uri。 */
suspend fun AppViewModel.saveImageToGallery(pattern: BeadPattern, name: String): Uri =
    Exporter.saveToGallery(getApplication<Application>(), pattern.chart, name)
