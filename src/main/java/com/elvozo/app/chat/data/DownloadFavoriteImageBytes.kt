/*
 * Downloads a favorite image into memory for the current login identity. It returns null on an
 * HTTP failure, a missing body, content over the size cap, or any error.
 */
package com.elvozo.app.chat.data

import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.net.AuthStore
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

internal suspend fun ChatRepository.downloadFavoriteImageBytes(
    identity: AuthStore.Snapshot,
    attachmentUrl: String,
): ByteArray? {
    return try {
        // A changed identity aborts before any request is made; the exception is caught below,
        // logged, and turned into null.
        if (!AuthStore.isCurrentIdentity(identity)) throw IllegalStateException("登录身份已改变，请重新发送收藏图片")
        api.download(attachmentUrl).use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            // An unknown length is negative and passes this check, so the running byte count is
            // checked again while reading.
            if (body.contentLength() > 15_728_640L) return null
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            var total = 0
            body.byteStream().use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    if (total > 15_728_640L) return null
                    output.write(buffer, 0, read)
                }
            }
            output.toByteArray()
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so that coroutine cancellation is not swallowed.
        if (e is CancellationException) throw e
        ChatLog.w("favimg:download ${e.message}"); null
    }
}
