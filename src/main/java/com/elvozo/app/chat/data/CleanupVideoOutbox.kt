/*
 * Deletes a video's outbox file and its sibling thumbnail; only a failure to remove the video
 * throws.
 */
package com.elvozo.app.chat.data

import java.io.File

internal suspend fun cleanupVideoOutbox(file: File) {
    File(file.parentFile, "${file.nameWithoutExtension}.thumb.jpg").delete()
    if (file.exists() && !file.delete()) {
        throw IllegalStateException("视频发送临时文件清理失败")
    }
}
