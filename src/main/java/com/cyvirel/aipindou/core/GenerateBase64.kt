/*
 * Encodes a bitmap as a Base64 string through ArkClient's JPEG helper, passing 90.
 */
package com.cyvirel.aipindou.core

import android.graphics.Bitmap

fun generateBase64(src: Bitmap): String {
        return ArkClient.bitmapToBase64Jpeg(
                src,
                90
            )
    }
