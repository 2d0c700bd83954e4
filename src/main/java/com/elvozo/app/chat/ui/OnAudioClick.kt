/*
 * Resolves the local audio file for a clicked message through the media cache.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.media.MediaCache

import java.io.File

internal suspend fun ChatActivity.onAudioClick(entity: MessageEntity): File? {
    return MediaCache.ensure(this, entity)
}
