/*
 * Applies each emitted conversation to the chat screen: it stores the conversation, seeds sender
 * avatar URLs, redraws the header, write access and plus menu, prefetches phrases and updates
 * reception. A null emission only clears reception.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.ConversationEntity
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.ui.widget.ConversationAvatarData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ConversationCollector(
    private val activity: ChatActivity,
) : FlowCollector<ConversationEntity?> {
    override suspend fun emit(value: ConversationEntity?) {
        if (value != null) {
            activity.conversation = value
            ConversationAvatarData.members(value).forEach { member ->
                if (member.userId > 0 && !member.url.isNullOrBlank() && member.userId !in activity.senderAvatarUrls) {
                    activity.senderAvatarUrls[member.userId] = member.url
                }
            }
            activity.renderHeader(value)
            activity.applyPlatformWriteAccess(value)
            activity.inputBar.setPlusItems(activity.buildPlusItems(value))
            // Phrases are prefetched once per conversation and store pair.
            val phraseKey = "${value.id}:${value.storeId ?: 0L}"
            if (activity.phrasePrefetchKey != phraseKey) {
                activity.phrasePrefetchKey = phraseKey
                // The result is discarded, and failures are swallowed by runCatching.
                activity.workScope.launch { runCatching { activity.graph.api.chatPhrases(value.id, value.storeId) } }
            }
            if (value.type == "store" || value.type == "direct") {
                // Binds only if reception isn't denied, no token is held yet and a user is logged
                // in.
                if (!activity.receptionDenied && activity.receptionGuard.token() == null && AuthStore.userId() > 0L) {
                    activity.receptionGuard.bind(activity.cid, AuthStore.userId())
                }
                activity.refreshReception()
            }
            else activity.clearReception(true)
            activity.refreshHumanRequests()
        } else {
            activity.clearReception()
        }
    }
}
