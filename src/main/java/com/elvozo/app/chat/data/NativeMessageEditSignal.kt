/*
 * Pairs a conversation id with a message id and carries no other data.
 */
package com.elvozo.app.chat.data

data class NativeMessageEditSignal(
    val conversationId: Long,
    val messageId: Long,
)
