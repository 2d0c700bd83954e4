/*
 * Exposes groupChatConversations as a suspend function value for grouping conversations.
 */
package com.elvozo.app.chat.data

private val observeChatGroups: suspend (List<ConversationEntity>, ChatListAccess) -> List<ChatConversationGroup> =
    ::groupChatConversations
