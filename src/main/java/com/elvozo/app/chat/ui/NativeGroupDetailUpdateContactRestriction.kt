/*
 * Passes the switch state unchanged as the group's contact-restriction setting.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeGroupDetailActivity.updateContactRestriction(checked: Boolean) {
    graph.api.updateGroupContactRestriction(conversationId, checked)
}
