/*
 * Sends the caller's new nickname for this conversation to the API's nickname update.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeGroupDetailActivity.updateNickname(nickname: String) {
    graph.api.updateMyNickname(conversationId, nickname)
}
