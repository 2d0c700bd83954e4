/*
 * Downloads a preview from path into the given file, then checks its hash against expectedHash.
 */
package com.elvozo.app.nativeapp

import java.io.File

private class LoadPreviewAction(
    private val activity: NativeMarketingCreationActivity,
    private val path: String,
    private val expectedHash: String?,
) : suspend (File) -> Unit {
    override suspend fun invoke(file: File) {
        activity.api.downloadToFile(path, file)
        // A mismatch throws IllegalArgumentException; a null expectedHash throws
        // NullPointerException after the download.
        require(NativeMarketingMediaCachePolicy.matches(file, expectedHash!!)) { "预览文件哈希与已核对版本不一致" }
    }
}
