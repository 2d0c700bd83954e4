/*
 * Resolves the direct conversation id for an organizer through the shared chat repository.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.chat.ChatGraph

internal class ContactOrganizerConversationId(
    private val organizerId: Long,
) {
    suspend fun run(): Long =
        ChatGraph.repo.resolveConversationId(organizerId, "direct")
}
