/*
 * Sends whether everyone may see this conversation's member list; exceptions reach the caller
 * uncaught.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeGroupDetailActivity.updateMemberListVisibility(visibleToAll: Boolean) =
    graph.api.updateGroupMemberListVisibility(conversationId, visibleToAll)
