/*
 * Stores each emitted list of conversation groups on the activity and refreshes search results. It
 * then asks the activity to resolve a peer avatar for each group's primary conversation that has
 * no avatar URL.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.ChatConversationGroup
import com.elvozo.app.chat.net.AuthStore
import kotlinx.coroutines.flow.FlowCollector

class ConversationGroupsCollector(private val activity: ConversationListActivity) : FlowCollector<List<ChatConversationGroup>> {
    override suspend fun emit(value: List<ChatConversationGroup>) {
        activity.chatGroups = value
        activity.submitSearchResults()
        val myId = AuthStore.userId()
        // Only "direct" chats with a positive otherUserId and "store" chats with a positive
        // customer or other-party id qualify; null ids count as 0.
        val need = value.map { it.primary }.filter { e ->
            val url = e.otherUserAvatarUrl
            if (!url.isNullOrBlank()) {
                return@filter false
            }
            return@filter when (e.type) {
                "direct" -> (e.otherUserId ?: 0L) > 0L
                "store" -> (e.customerUserId ?: 0L) > 0L || (e.otherUserId ?: 0L) > 0L
                else -> false
            }
        }
        for (e2 in need) {
            // Store chats: prefer the latest sender other than the current user, else the customer or the other party
            activity.resolvePeerAvatar(e2.id, if (e2.type == "store") {
                // A sender that is null, non-positive or equal to myId is discarded. Example: myId
                // 7, no sender, customerUserId 5 gives 5; customerUserId 7 falls to otherUserId,
                // and null ends as 0.
                val fromSender = activity.graph.repo.latestOtherSenderUserId(e2.id, myId)
                (if ((fromSender ?: 0L) <= 0L || fromSender == myId) if ((e2.customerUserId ?: 0L) <= 0L) (e2.otherUserId ?: 0L) else if (e2.customerUserId != myId) e2.customerUserId else (e2.otherUserId ?: 0L) else fromSender) ?: 0L
            } else {
                (e2.otherUserId ?: 0L)
            })
        }
    }
}
