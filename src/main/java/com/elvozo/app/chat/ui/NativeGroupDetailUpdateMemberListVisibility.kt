/*
 * Sends the negated switch state as the member-list visibility flag, so checked sends false.
 */
package com.elvozo.app.chat.ui

private suspend fun NativeGroupDetailActivity.updateMemberListVisibility(checked: Boolean) {
    graph.api.updateGroupMemberListVisibility(conversationId, !checked)
}
