/*
 * Encodes the bitmap and writes it as a clipboard image file on the IO dispatcher, then checks the
 * owner and copies that uri under the entry title.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap
import com.elvozo.app.ImageClipboard
import com.elvozo.app.ShareFileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeMagicActivity.copyPreviewToClipboard(bitmap: Bitmap, entry: NativeMagicEntry) {
    val uri = withContext(Dispatchers.IO) { ShareFileProvider.writeClipboardImage(this@copyPreviewToClipboard, encode(bitmap)) }
    checkOwner()
    ImageClipboard.copyAndOffer(this, uri, entry.title)
}
