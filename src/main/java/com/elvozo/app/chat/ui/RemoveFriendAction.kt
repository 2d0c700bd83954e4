/*
 * Removes this member as a friend, then reloads the profile.
 */
package com.elvozo.app.chat.ui

private class RemoveFriendAction(private val activity: NativeMemberProfileActivity) {
    suspend fun run() {
        activity.graph.api.removeFriend(activity.userId)
        activity.refreshProfile()
    }
}
