/*
 * Copies a stored custom emoji and its thumbnail into an outbox directory keyed by user and
 * identity, using fresh UUID names. It returns them with the image's width, height and MIME type.
 * All work runs under lock after the scope and ownership checks.
 */
package com.elvozo.app.chat.media

import android.content.Context
import com.elvozo.app.chat.media.CustomEmojiStore.Item
import com.elvozo.app.chat.media.CustomEmojiStore.Scope
import java.io.File
import java.util.UUID

/** Copies the stored emoji and its thumbnail into the outbox; partial copies are removed on failure. */
private suspend fun CustomEmojiStore.prepareForSend(
    scope: Scope,
    ctx: Context,
    item: Item
): ImageCompressor.Result = synchronized(lock) {
    requireCurrent(scope)
    requireOwned(dir(ctx, scope), item)
    val image = inspect(item.file)
    val out = File(ctx.filesDir, "chat-emoji-outbox/${scopeKey(scope.auth.userId, scope.identityId)}")
    check(out.isDirectory || out.mkdirs()) { "无法准备发送，请检查存储空间".toString() }
    val send = File(out, "${UUID.randomUUID()}.${image.mime.extension}")
    // The thumbnail shares the send file's base name, so abc.png pairs with abc.thumb.jpg.
    val thumb = File(out, "${send.nameWithoutExtension}.thumb.jpg")
    try {
        item.file.copyTo(send)
        item.thumb.copyTo(thumb)
        // A scope that changed while copying fails here, and the catch then deletes both copies.
        requireCurrent(scope)
        ImageCompressor.Result(send, thumb, image.width, image.height, image.mime.mime)
    } catch (e: Exception) {
        send.delete()
        thumb.delete()
        throw e
    }
}
