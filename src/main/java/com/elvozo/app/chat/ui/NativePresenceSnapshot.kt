/*
 * Holds one user's parsed presence statistics; when visible is false, NativePresenceData.parse
 * leaves every field except userId, visible and sharing null.
 */
package com.elvozo.app.chat.ui

internal data class NativePresenceSnapshot(
    val userId: Long,
    val visible: Boolean,
    val sharing: Boolean,
    val online: String?,
    val foreground: String?,
    val observedAt: String?,
    val onlineSeconds: Long?,
    val foregroundSeconds: Long?,
    val confirmedOfflineSeconds: Long?,
    val unknownSeconds: Long?,
    val windowStart: String?,
    val windowEnd: String?,
    val connectionCount: Long?,
    val firstObservedAt: String?,
    val lastObservedAt: String?,
)
