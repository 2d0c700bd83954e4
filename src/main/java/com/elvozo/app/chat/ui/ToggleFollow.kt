/*
 * Flips the follow state read from profile, then reloads the profile.
 */
package com.elvozo.app.chat.ui

private suspend fun NativeMemberProfileActivity.toggleFollow() { graph.api.followMember(userId, !profile.optBoolean("isFollowing")); refreshProfile() }
