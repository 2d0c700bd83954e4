/*
 * Reconciles two copies of the same server message so that a local recall is never undone by an
 * incoming copy that lacks it.
 */
package com.elvozo.app.chat.data

internal object NativeMessageRecallData {
    private const val RECALLED_TEXT = "（该消息已被撤回）"

    // A recall already known locally is kept when a stale, non-recalled copy arrives.
    fun merge(previous: MessageEntity, incoming: MessageEntity): MessageEntity {
        // Both copies need the same non-null serverId and conversationId, or this throws
        // IllegalArgumentException.
        require(previous.serverId != null && previous.serverId == incoming.serverId &&
            previous.conversationId == incoming.conversationId) { "Cannot merge different server messages" }
        // The incoming fields are kept, but text and media are replaced by the recalled
        // placeholder.
        return if (previous.recalled && !incoming.recalled) incoming.copy(
            content = RECALLED_TEXT, attachmentUrl = null, attachmentMeta = null, localMediaPath = null,
            recalled = true, recalledBy = previous.recalledBy,
            recalledByName = previous.recalledByName,
        ) else incoming
    }
}
