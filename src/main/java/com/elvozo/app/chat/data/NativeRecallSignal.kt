/*
 * Pairs conversation and message ids with nullable recalledBy and recalledByName.
 */
package com.elvozo.app.chat.data

data class NativeRecallSignal(
    val conversationId: Long,
    val messageId: Long,
    val recalledBy: Long?,
    val recalledByName: String?,
)
