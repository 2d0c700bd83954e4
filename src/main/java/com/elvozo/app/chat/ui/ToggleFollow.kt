/*
 * Flips the follow state read from profile, then reloads the profile.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeMemberProfileActivity.toggleFollow() { graph.api.followMember(userId, !profile.optBoolean("isFollowing")); refreshProfile() }
