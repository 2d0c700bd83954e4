/*
 * Pairs a picked file with its name and MIME type, and encodes image files as base64 data URLs.
 */
package com.elvozo.app.nativeapp.admin

import android.util.Base64
import java.io.File

internal data class AdminFile(val file: File, val name: String, val mime: String) {
    fun imageData(): String {
        // Only JPEG, PNG or WebP files up to 2 MiB pass; anything else makes require throw
        // IllegalArgumentException.
        require(mime in setOf("image/jpeg", "image/png", "image/webp") && file.length() <= 2 * 1024 * 1024) { "图片须为2MB内PNG、JPEG或WebP" }
        return "data:$mime;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
    }
}
