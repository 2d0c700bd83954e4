/*
 * Acts on a profile button's label: open a direct chat, accept a request, or send one.
 */
package com.elvozo.app.chat.ui

private suspend fun NativeMemberProfileActivity.renderProfileAction(label: String) {
    if (label == "发消息") {
        val conversationId = graph.repo.resolveConversationId(userId, "direct")
        startActivity(ChatActivity.intent(this, conversationId))
        // Returns early, skipping the friendship calls and the profile refresh.
        return
    }
    if (label == "通过申请") {
        val friendshipId = profile.optLong("friendshipId")
        graph.api.decideFriendRequest(friendshipId, true)
    } else {
        graph.api.requestFriend(userId)
    }
    refreshProfile()
}
