/*
 * Decodes an image from a content Uri on the IO dispatcher and returns the string from
 * encodeProofBitmap.
 */
package com.elvozo.app.nativeapp

import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeGroupBuyActivity.encodeProofUri(uri: Uri): String = withContext(Dispatchers.IO) {
    contentResolver.openInputStream(uri).use { input ->
        require(input != null) { "无法读取相册图片" }
        // A null stream or an undecodable image throws, and use still closes the stream.
        val bitmap = BitmapFactory.decodeStream(input) ?: error("图片格式无法解析")
        encodeProofBitmap(bitmap).also {
            bitmap.recycle()
        }
    }
}
