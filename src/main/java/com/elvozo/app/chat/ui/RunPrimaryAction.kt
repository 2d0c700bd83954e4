/*
 * Picks the primary button's action from its label: open a direct chat, approve the pending
 * request, or else send a friend request.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeMemberProfileActivity.runPrimaryAction(label: String) { if (label == "发消息") { graph.repo.refreshConversations(); val cid = graph.repo.resolveConversationId(userId, "direct"); startActivity(ChatActivity.intent(this, cid)) } else if (label == "通过申请") { graph.api.decideFriendRequest(profile.optLong("friendshipId"), true); refreshProfile() } else { graph.api.requestFriend(userId); refreshProfile() } }
