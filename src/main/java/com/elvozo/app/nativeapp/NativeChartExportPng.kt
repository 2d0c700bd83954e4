/*
 * Encodes a bitmap as PNG bytes in memory, throwing IllegalStateException when compress reports
 * failure.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

internal fun encodeChartPng(bitmap: Bitmap): ByteArray = ByteArrayOutputStream().use { output ->
    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) { "PNG 编码失败" }
    output.toByteArray()
}
