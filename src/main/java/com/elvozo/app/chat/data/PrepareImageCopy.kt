/*
 * Makes sure a compressed image and its thumbnail sit in app storage before they are sent. Files
 * already owned for the emoji owner are returned unchanged. Otherwise both files are copied, under
 * a random name, into an outbox folder for that user and identity.
 */
package com.elvozo.app.chat.data

import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.media.ImageCompressor

import java.io.File
import java.util.UUID

import kotlin.jvm.internal.Ref

internal suspend fun prepareImageCopy(
    compressed: ImageCompressor.Result,
    emojiOwner: NativeEmojiDeliveryData.Owner,
    copied: Ref.ObjectRef<ImageCompressor.Result>,
): ImageCompressor.Result {
    // A non-null ownership lookup means the file is already managed, so no copy is made.
    if (NativeEmojiDeliveryData.ownedFiles(
            ChatGraph.appCtx.filesDir,
            compressed.file.path,
            emojiOwner,
        ) != null
    )
        return compressed
    val outboxDir = File(
        ChatGraph.appCtx.filesDir,
        "chat-emoji-outbox/${emojiOwner.userId}_${emojiOwner.identityId}",
    )
    check(outboxDir.isDirectory || outboxDir.mkdirs()) { "无法保存图片待发文件" }
    val extension = when (compressed.mime) {
        "image/png" -> "png"
        "image/webp" -> "webp"
        "image/gif" -> "gif"
        else -> "jpg"
    }
    var mainCopy: File? = null
    var coverCopy: File? = null
    return try {
        mainCopy = File(outboxDir, "${UUID.randomUUID()}.$extension")
        // The thumbnail reuses the main copy's random stem, so a1b2.png gets a1b2.thumb.jpg.
        coverCopy = File(outboxDir, "${mainCopy.nameWithoutExtension}.thumb.jpg")
        compressed.file.copyTo(mainCopy)
        compressed.thumbFile.copyTo(coverCopy)
        // The copied value is set only after both copies succeed.
        compressed.copy(file = mainCopy, thumbFile = coverCopy).also { copied.element = it }
    } catch (error: Exception) {
        // Any partial copy is deleted before the error is rethrown.
        mainCopy?.delete()
        coverCopy?.delete()
        throw error
    }
}
