/*
 * Forwards each repository event from the collected flow to the chat activity's handleEvent, one
 * at a time.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.ChatRepository
import kotlinx.coroutines.flow.FlowCollector

/** events 收集的 collect 体 */
class ChatEventCollector(
    private val activity: ChatActivity,
) : FlowCollector<ChatRepository.Event> {

    override suspend fun emit(value: ChatRepository.Event) { activity.handleEvent(value) }
}
