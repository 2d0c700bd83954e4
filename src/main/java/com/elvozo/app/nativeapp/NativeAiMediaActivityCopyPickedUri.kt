/*
 * Copies a picked content URI into a new randomly named cache file in 64 KB chunks, failing once
 * the running total passes 30 MB; any failure deletes the partial file and rethrows.
 */
package com.elvozo.app.nativeapp

import android.net.Uri
import java.io.File
import java.util.UUID

internal fun NativeAiMediaActivity.copyPickedUriToFile(uri: Uri): File {
    val file = File(cacheDir, "ai-media-input/${UUID.randomUUID()}")
    file.parentFile?.mkdirs()
    try {
        contentResolver.openInputStream(uri).use { input ->
            checkNotNull(input) { "系统文件已被移除或没有读取权限" }
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // The check runs before the write, so exactly 30 MB passes, but one byte more
                    // fails.
                    require(total <= 30L * 1024 * 1024) { "单份素材不能超过30MB" }
                    output.write(buffer, 0, read)
                }
            }
        }
        return file
    } catch (error: Exception) {
        file.delete(); throw error
    }
}
