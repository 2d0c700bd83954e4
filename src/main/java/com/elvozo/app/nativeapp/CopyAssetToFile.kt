/*
 * Streams a Uri's content into a new, uniquely named cache file and returns it. The caller must
 * delete the file.
 */
package com.elvozo.app.nativeapp

import android.net.Uri
import java.io.File
import java.util.UUID

internal suspend fun copyAssetToFile(activity: NativeMarketingVideoActivity, uri: Uri): File {
    val out = File(activity.cacheDir, "video-input-${UUID.randomUUID()}")
    try { activity.contentResolver.openInputStream(uri)?.use { input -> out.outputStream().use { output ->
        val buffer = ByteArray(65536); var total = 0L; while(true){val n=input.read(buffer); if(n<0) break; total+=n; if(total>30L*1024*1024) throw IllegalArgumentException("单份素材不能超过30MB"); output.write(buffer,0,n)}}} ?: throw IllegalStateException("素材无法读取") } catch (e: Exception) { out.delete(); throw e }
    return out
}
