/*
 * Forwards every repository event unchanged to the activity's handleEvent, which does the
 * processing.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.ChatRepository
import kotlinx.coroutines.flow.FlowCollector

internal class EventCollector(
    private val activity: ChatActivity,
) : FlowCollector<ChatRepository.Event> {
    override suspend fun emit(value: ChatRepository.Event) {
        activity.handleEvent(value)
    }
}
