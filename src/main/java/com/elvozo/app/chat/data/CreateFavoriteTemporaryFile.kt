/*
 * Writes the bytes to a uniquely named cache file with the format's extension and returns that
 * file.
 */
package com.elvozo.app.chat.data

import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.media.CustomEmojiData
import java.io.File
import java.util.UUID

internal fun createFavoriteTemporaryFile(
    format: CustomEmojiData.Format,
    bytes: ByteArray,
): File = File(ChatGraph.appCtx.cacheDir, "favorite-send-${UUID.randomUUID()}.${format.extension}")
        .apply { writeBytes(bytes) }
