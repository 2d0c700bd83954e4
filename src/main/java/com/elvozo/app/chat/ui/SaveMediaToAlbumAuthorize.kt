package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.media.CustomEmojiStore

// Reference to the local authorize function inside the saveMediaToAlbum coroutine.
private fun ChatActivity.saveMediaToAlbumAuthorize(mid: Long, owner: CustomEmojiStore.Scope, conversationId: Long, message: MessageEntity): suspend () -> Unit = { `ChatActivity$saveMediaToAlbum$1`.`invokeSuspend$authorize`(message, this, conversationId, mid, owner) }
