/*
 * Exposes groupChatConversations as a suspend function value for grouping conversations.
 */
package com.elvozo.app.chat.data

internal val observeChatGroups: suspend (List<ConversationEntity>, ChatListAccess) -> List<ChatConversationGroup> =
    ::groupChatConversations
