/*
 * Flips following from the profile's isFollowing flag, then reloads the profile.
 */
package com.elvozo.app.chat.ui

private class FollowToggleAction(private val activity: NativeMemberProfileActivity) {
    suspend fun run() {
        activity.graph.api.followMember(activity.userId, !activity.profile.optBoolean("isFollowing"))
        activity.refreshProfile()
    }
}
