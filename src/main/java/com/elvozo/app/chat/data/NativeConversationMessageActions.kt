package com.elvozo.app.chat.data

/** The server's action permissions for several messages of one conversation, keyed by message id. */
data class NativeConversationMessageActions(
    val conversationId: Long,
    val serverNowMs: Long,
    val canClearLocal: Boolean,
    val itemsById: Map<Long, NativeMessageActions>,
)
