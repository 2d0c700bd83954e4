/*
 * Encodes the bitmap to PNG bytes, then stores them through ShareFileProvider as a timestamped
 * share file or a clipboard image.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap
import android.net.Uri
import com.elvozo.app.ShareFileProvider
import java.io.ByteArrayOutputStream

fun exportUri(activity: NativeDesktopGraphicActivity, all: Boolean, mode: String, bitmap: Bitmap): Uri {
  val bytes = ByteArrayOutputStream().use { buffer ->
    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer))
    buffer.toByteArray()
  }
  // all is tested first, so a five-image export becomes a share file even when mode is "copy".
  return if (all) {
    ShareFileProvider.writeShareFile(activity, bytes, "atlas-${activity.game}-${System.currentTimeMillis()}-five.png")
  } else if (mode == "copy") {
    ShareFileProvider.writeClipboardImage(activity, bytes)
  } else {
    ShareFileProvider.writeShareFile(activity, bytes, "图形-${System.currentTimeMillis()}.png")
  }
}
