package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.media.CustomEmojiStore

// The authorize step of saveMediaToAlbum.
private fun ChatActivity.saveMediaToAlbumAuthorize(mid: Long, owner: CustomEmojiStore.Scope, conversationId: Long, message: MessageEntity): suspend () -> Unit = { authorizeAlbumSave(message, conversationId, mid, owner) }
