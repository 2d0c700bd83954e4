/*
 * Sends a zero window and a zero message count to this conversation's group anti-flood update.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeGroupDetailActivity.clearAntiFlood() {
    graph.api.updateGroupAntiFlood(conversationId, 0, 0)
}
