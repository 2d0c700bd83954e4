/*
 * Writes a bitmap as a PNG into the shared Pictures/ElvoZo gallery folder through MediaStore,
 * and deletes the new entry if writing fails.
 */
package com.elvozo.app.nativeapp

import android.content.ContentValues
import android.graphics.Bitmap
import android.provider.MediaStore

internal suspend fun NativeMaterialsActivity.saveBitmapToMediaStore(
  fileName: String,
  bitmap: Bitmap,
) {
  val values = ContentValues().apply {
    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
    put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/ElvoZo")
  }
  // A null insert result becomes an IllegalStateException through error().
  val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    ?: error("无法创建相册文件")
  try {
    contentResolver.openOutputStream(uri).use { stream ->
      val output = checkNotNull(stream)
      // PNG ignores the quality value of 100, and a false return from compress throws through
      // check into the cleanup below.
      check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
    }
  } catch (error: Exception) {
    // Drop the half-written gallery entry before rethrowing.
    contentResolver.delete(uri, null, null)
    throw error
  }
}
