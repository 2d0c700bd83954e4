/*
 * Asks the chat activity's repository to resend one message by its local id.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.MessageEntity

class ResendFailedMessageTask(
    private val activity: ChatActivity,
    private val entity: MessageEntity
) {
    suspend fun run() {
        activity.graph.repo.resend(entity.localId)
    }
}
