/*
 * Refreshes one room's preview thumbnail with an ETag-conditional request and decodes the image
 * off the main thread. A label is shown whenever no image is available.
 */
package com.elvozo.app.nativeapp

import androidx.core.view.isVisible
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeLiveActivity.refreshRoomPreview(roomId: Long, preview: NativeLiveActivity.RoomPreview) {
    try {
        val reply = api.requestBinary(livePreviewPath(roomId), etag = preview.etag)
        // Stops if a room was joined or this preview was replaced during the request.
        if (activeRoom != null || previews[roomId] !== preview) return
        // 304 means the shown preview is still current
        val bitmap = if (reply.status != 304) withContext(Dispatchers.Default) {
            decodeReplyBitmap(reply)
        } else null
        // Checked again because decoding also suspends.
        if (activeRoom != null || previews[roomId] !== preview) return
        if (reply.status != 304) {
            preview.image.setImageBitmap(bitmap)
            // The ETag is kept only when decoding succeeded, so an undecodable image is fetched
            // again.
            preview.etag = bitmap?.let { reply.etag }
            preview.label.text = "正在等待直播画面"
            preview.label.isVisible = bitmap == null
        }
    } catch (cause: CancellationException) {
        // Rethrown so that cancellation is not shown as an unavailable preview.
        throw cause
    } catch (_: Exception) {
        preview.image.setImageDrawable(null)
        preview.etag = null
        preview.label.text = "预览暂不可用"
        preview.label.isVisible = true
    }
}
