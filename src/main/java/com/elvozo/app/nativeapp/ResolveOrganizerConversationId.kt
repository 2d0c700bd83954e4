/*
 * Suspends while ChatGraph.repo resolves the "direct" conversation id for the organizer.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.chat.ChatGraph

suspend fun resolveOrganizerConversationId(organizerId: Long): Long {
  return ChatGraph.repo.resolveConversationId(organizerId, "direct")
}
