/*
 * Saves a PNG into the phone's picture album, under Pictures/彩枢汇.
 */
package com.elvozo.app.nativeapp

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.IOException

object NativeChartAlbum {
    /**
     * On Android 10 and later the row is inserted with IS_PENDING 1 and a folder under Pictures;
     * the flag is cleared only after the bytes are written, so the image is not published
     * half-written. Older versions get neither value.
     */
    fun save(context: Context, bytes: ByteArray, name: String): Uri {
        val resolver = context.contentResolver
        val pending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // Before Android 10 the album folder cannot be chosen; the image goes to Pictures.
            if (pending) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/彩枢汇")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        // insert returns null when no row could be created, and that null becomes an IOException
        // before anything is written.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("相册不可用")
        try {
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IOException("相册文件无法写入")
            if (pending) resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        } catch (error: Exception) {
            resolver.delete(uri, null, null)
            throw error
        }
        return uri
    }
}
