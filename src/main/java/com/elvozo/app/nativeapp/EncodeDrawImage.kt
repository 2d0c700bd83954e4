/*
 * Encodes a bitmap as PNG bytes. It throws IllegalStateException if compression fails. PNG ignores
 * the quality value of 100.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

internal fun encodeDrawImage(bitmap: Bitmap): ByteArray =
    ByteArrayOutputStream().use { buffer ->
        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer)) { "图片编码失败" }
        buffer.toByteArray()
    }
