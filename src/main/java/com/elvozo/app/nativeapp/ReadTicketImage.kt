/*
 * Opens a content Uri, decodes its image into a Bitmap and returns the activity's encoded form of
 * that bitmap.
 */
package com.elvozo.app.nativeapp

import android.graphics.BitmapFactory
import android.net.Uri

fun NativeGroupBuyActivity.readTicketImage(uri: Uri, index: Int): String {
  contentResolver.openInputStream(uri).use { input ->
    require(input != null) { "无法读取第 ${index + 1} 张票据图片" }
    val bitmap = BitmapFactory.decodeStream(input)
      ?: error("第 ${index + 1} 张图片格式无法解析")
    val encoded = encodeProofBitmap(bitmap)
    // Recycled only once encoding is done; use closes the stream on every path.
    bitmap.recycle()
    return encoded
  }
}
