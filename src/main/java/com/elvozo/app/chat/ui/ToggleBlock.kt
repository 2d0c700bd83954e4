/*
 * Inverts the profile's blockedByMe flag on the server, then reloads the profile.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeMemberProfileActivity.toggleBlock() { graph.api.blockMember(userId, !profile.optBoolean("blockedByMe")); refreshProfile() }
