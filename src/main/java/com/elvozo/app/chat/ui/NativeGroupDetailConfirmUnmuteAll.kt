/*
 * Turns off group-wide muting for this conversation through the API.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeGroupDetailActivity.confirmUnmuteAll() {
    graph.api.updateGroupMuteAll(conversationId, false)
}
