/*
 * Downloads a favorited image into a uniquely named temporary file in the cache directory and
 * hands that file to CustomEmojiStore.addFile under the given scope. The download runs on the IO
 * dispatcher and aborts with an IllegalStateException if the emoji scope is no longer current, the
 * response fails or is empty, or the body passes the 8 MB limit. The temporary file is deleted on
 * every path, whether the import succeeds or throws.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.media.CustomEmojiStore
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatActivity.importFavoriteEmoji(
    owner: CustomEmojiStore.Scope,
    image: Pair<String, String>,
): CustomEmojiStore.Item? {
    // The random UUID keeps concurrent imports from sharing a temporary file.
    val staging = File(cacheDir, "emoji_import_${UUID.randomUUID()}.tmp")
    try {
        withContext(Dispatchers.IO) {
            // The scope is checked once, before the request starts.
            if (!emojiScopeCurrent(owner)) {
                throw IllegalStateException("登录身份已改变，请重新选择收藏图片")
            }
            graph.api.download(image.first).use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("收藏图片下载失败（${response.code}），请重试")
                }
                val body = response.body ?: throw IllegalStateException("收藏图片内容为空")
                // Emoji files are capped at 8 MB, both by declared length and by bytes actually read.
                if (body.contentLength() > 8388608L) {
                    throw IllegalStateException("表情不能超过8MB")
                }
                body.byteStream().use { input ->
                    FileOutputStream(staging).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The total is checked before writing, so the file never exceeds the
                            // cap: with 8388600 bytes written, a 16-byte read makes 8388616 and
                            // throws before the write.
                            if (total > 8388608L) {
                                throw IllegalStateException("表情不能超过8MB")
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }
        }
        // addFile runs after withContext returns, on the caller's dispatcher.
        return CustomEmojiStore.addFile(this, owner, staging)
    } finally {
        staging.delete()
    }
}
