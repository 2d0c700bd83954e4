/*
 * Decoded marketing covers for one account: a memory cache in front of files under
 * cacheDir/marketing-cover-cache-v1/{accountScope}. A miss downloads through the caller's loader
 * into the entry's file and decodes it at most at the requested size.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativeMarketingBitmapCache(context: Context, private val accountScope: String) {
    private val directory = File(context.cacheDir, "marketing-cover-cache-v1/$accountScope")
    private val memory = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun peek(path: String, variant: String): Bitmap? = memory.get(key(variant, path))

    suspend fun get(
        path: String,
        variant: String,
        width: Int,
        height: Int,
        label: String,
        loader: (File) -> File,
    ): Bitmap {
        val key = key(variant, path)
        memory.get(key)?.let { return it }
        return withContext(Dispatchers.IO) {
            directory.mkdirs()
            val file = File(directory, "$key.img")
            val bitmap = (if (file.isFile) decode(file, width, height) else null)
                ?: decode(loader(file), width, height)
                ?: run { file.delete(); error("${label}无法解码") }
            memory.put(key, bitmap)
            bitmap
        }
    }

    fun close() = memory.evictAll()

    private fun key(variant: String, path: String) = NativeMarketingCoverCachePolicy.cacheKey(accountScope, variant, path)

    private fun decode(file: File, width: Int, height: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
