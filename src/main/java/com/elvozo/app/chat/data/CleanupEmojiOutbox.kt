/*
 * When a sent receipt exists, copies the first outbox file into the cache directory under the user
 * and identity ids, naming it by server id, and then deletes both outbox files. Cache write
 * failures throw, while a failure to delete an outbox file is only logged.
 */
package com.elvozo.app.chat.data

import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.media.MediaCache
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONObject

internal suspend fun cleanupEmojiOutbox(
    receipt: MessageEntity?,
    owner: NativeEmojiDeliveryData.Owner,
    files: Pair<File, File>,
) {
    if (receipt != null) {
        val dir = File(ChatGraph.appCtx.cacheDir, "chat-media/${owner.userId}/${owner.identityId}")
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IllegalStateException("无法保存已发送图片缓存")
        }
        val mime = receipt.attachmentMeta?.let { JSONObject(it).optString("mime") }
        val extension = MediaCache.extOf(receipt.attachmentUrl, mime)
        // A receipt without a serverId throws here, before anything is written.
        val target = File(dir, "${checkNotNull(receipt.serverId)}.$extension")
        // An existing non-empty cached file is kept, so repeat calls do not copy again.
        if (!target.isFile || target.length() == 0L) {
            // The random UUID keeps temp names distinct if two writes for one serverId overlap.
            val writing = File(dir, "${receipt.serverId}.${UUID.randomUUID()}.tmp")
            try {
                FileInputStream(files.first).use { input ->
                    FileOutputStream(writing).use { output ->
                        input.copyTo(output)
                        output.fd.sync()
                    }
                }
                // An empty copy, or one whose size differs from the source, is rejected.
                if (writing.length() != files.first.length() || writing.length() <= 0L) {
                    throw IllegalStateException("已发送图片缓存不完整")
                }
                // 同目录 rename 为同卷移动。
                if (!writing.renameTo(target)) {
                    throw IllegalStateException("已发送图片缓存保存失败")
                }
            } finally {
                // After a successful rename the temp path no longer exists, so this only removes
                // leftovers on failure.
                writing.delete()
            }
        }
    }
    // This runs even when receipt is null, so the outbox files are always removed.
    listOf(files.first, files.second).forEach { file ->
        if (file.exists() && !file.delete()) {
            ChatLog.w("emoji:outbox cleanup failed file=${file.name}")
        }
    }
}
