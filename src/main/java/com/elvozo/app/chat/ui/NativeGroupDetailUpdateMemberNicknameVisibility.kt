/*
 * Passes the switch state unchanged as the group's member-nickname visibility setting.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeGroupDetailActivity.updateMemberNicknameVisibility(checked: Boolean) {
    graph.api.updateGroupMemberNicknameVisibility(conversationId, checked)
}
