/*
 * Removes the given member from this conversation by their user id.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeGroupDetailActivity.confirmRemoveMember(member: NativeGroupMember) {
    graph.api.removeConversationMember(conversationId, member.userId)
}
