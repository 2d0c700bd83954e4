/*
 * Passes the given window in seconds and the message cap straight to this conversation's group
 * anti-flood update.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeGroupDetailActivity.updateAntiFlood(windowSeconds: Int, maxMessages: Int) {
    graph.api.updateGroupAntiFlood(conversationId, windowSeconds, maxMessages)
}
