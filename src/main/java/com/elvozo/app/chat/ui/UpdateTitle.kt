/*
 * Sends a new group title for this conversation to the API's title update.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeGroupDetailActivity.updateTitle(title: String) {
    graph.api.updateGroupTitle(conversationId, title)
}
