/*
 * Explicit groups, and store-less public or channel-keyed conversations, count as group chats.
 */
package com.elvozo.app.chat.ui

object NativeChatConversationSemantics {
    fun isGroup(type: String, storeId: Long?, publicChannelKey: String?): Boolean =
        type == "group" || (storeId == null && (type == "public" || publicChannelKey != null))
}
