/*
 * Unfriends userId on the server, then reloads the profile.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeMemberProfileActivity.removeFriendAndRefresh() { graph.api.removeFriend(userId); refreshProfile() }
