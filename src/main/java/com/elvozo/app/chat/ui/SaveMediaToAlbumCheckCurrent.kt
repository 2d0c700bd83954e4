package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.media.CustomEmojiStore

// The checkCurrent step of saveMediaToAlbum.
private fun ChatActivity.saveMediaToAlbumCheckCurrent(owner: CustomEmojiStore.Scope, conversationId: Long, message: MessageEntity): () -> Unit = { checkAlbumSaveCurrent(owner, conversationId, message) }
