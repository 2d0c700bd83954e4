/*
 * Reads a PNG or JPEG screenshot from a content URI on the IO dispatcher and returns its MIME type
 * paired with unwrapped Base64 text, rejecting other types, empty content and anything over
 * MAX_SCREENSHOT_BYTES.
 */
package com.elvozo.app.nativeapp

import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MAX_SCREENSHOT_BYTES = 8 * 1024 * 1024

private suspend fun NativeStoreActivity.readScreenshot(uri: Uri): Pair<String, String> =
    withContext(Dispatchers.IO) {
        val resolver = contentResolver
        // A null type from the resolver becomes an empty string, which then fails the PNG/JPEG
        // check below.
        val mime = resolver.getType(uri) ?: ""
        if (mime != "image/png" && mime != "image/jpeg") {
            throw IllegalArgumentException("截图仅支持 PNG 或 JPEG")
        }
        val bytes = resolver.openInputStream(uri)?.use { input ->
            NativeBoundedInput.read(input, MAX_SCREENSHOT_BYTES)
        } ?: throw IllegalStateException("截图读取失败")
        if (bytes.isEmpty()) throw IllegalArgumentException("截图内容为空")
        if (bytes.size > MAX_SCREENSHOT_BYTES) {
            throw IllegalArgumentException("截图不能超过 8MB")
        }
        mime to Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
