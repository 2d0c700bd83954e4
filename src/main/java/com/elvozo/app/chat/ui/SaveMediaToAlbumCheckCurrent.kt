package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.media.CustomEmojiStore

// Reference to the local checkCurrent function of saveMediaToAlbum.
private fun ChatActivity.saveMediaToAlbumCheckCurrent(owner: CustomEmojiStore.Scope, conversationId: Long, message: MessageEntity): () -> Unit = { ChatActivity.`saveMediaToAlbum$checkCurrent`(this, owner, conversationId, message) }
