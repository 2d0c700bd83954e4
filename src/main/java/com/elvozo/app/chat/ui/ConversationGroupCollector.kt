/*
 * Feeds the chat screen's channel list from emitted conversation groups, but only while the
 * captured identity snapshot is still current and the actor still equals the graph's identityId.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.ChatConversationGroup
import com.elvozo.app.chat.net.AuthStore
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationGroupCollector(
    private val identity: AuthStore.Snapshot,
    private val actor: Long,
    private val activity: ChatActivity,
) : FlowCollector<List<ChatConversationGroup>> {
    override suspend fun emit(value: List<ChatConversationGroup>) {
        if (!AuthStore.isCurrentIdentity(identity) || actor != activity.graph.identityId) return
        val group = value.firstOrNull { group -> group.sources.any { it.id == activity.cid } }
        // When no group contains the current conversation, an empty list is passed, clearing the
        // channels.
        activity.updateChatChannels(group?.sources.orEmpty())
    }
}
