/*
 * Confirms the conversation's announcement through the repository and returns its Boolean result.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeGroupDetailActivity.confirmAnnouncementOk(): Boolean {
    return graph.repo.confirmAnnouncement(conversationId)
}
