/*
 * Flips the block state from the profile's blockedByMe flag, then reloads the profile.
 */
package com.elvozo.app.chat.ui

private class BlockToggleAction(private val activity: NativeMemberProfileActivity) {
    suspend fun run() {
        activity.graph.api.blockMember(activity.userId, !activity.profile.optBoolean("blockedByMe"))
        activity.refreshProfile()
    }
}
