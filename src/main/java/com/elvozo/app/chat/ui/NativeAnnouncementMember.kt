/*
 * Holds one member in an announcement's confirmation list, with the confirmation time kept as
 * text.
 */
package com.elvozo.app.chat.ui

internal data class NativeAnnouncementMember(
    val userId: Long,
    val displayName: String,
    val confirmedAt: String
)
