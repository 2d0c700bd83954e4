/*
 * Chooses a playable source for a video message: a signed remote URL when the message has a server
 * id and the lookup returns a non-blank value, otherwise the locally cached file, or null if
 * neither is available.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.media.MediaCache
import java.util.concurrent.CancellationException

/** Resolves a video message's signed remote URL, falling back to the local cached file. */
internal suspend fun ChatActivity.videoPreviewSource(m: MessageEntity): ChatVideoSource? {
    // A message without a `serverId` skips the network lookup completely.
    val remote = m.serverId?.let { id ->
        try {
            graph.api.signedAttachmentUrl(id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            ChatLog.w("video:url resolve failed ${error.javaClass.simpleName}: ${error.message}")
            // A failed lookup is logged and treated the same as having no URL, which leads to the
            // local fallback.
            null
        }
    }
    // A blank URL also falls through to the cache.
    if (!remote.isNullOrBlank()) return ChatVideoSource.Remote(remote)
    return MediaCache.ensure(this, m)?.let(ChatVideoSource::Local)
}
