/*
 * Holds one group member's fields and derives a display label and a mute flag from them.
 */
package com.elvozo.app.chat.ui

import java.time.LocalDateTime

data class NativeGroupMember(
    val userId: Long,
    val displayName: String,
    val avatarUrl: String?,
    val role: String,
    val nickname: String,
    val joinedAt: String,
    val mutedUntil: String,
) {
    val label: String get() = nickname.ifBlank { displayName }.ifBlank { "成员 $userId" }
    /**
     * True only when mutedUntil parses as a local date-time later than now; blank or unparseable
     * values count as not muted.
     */
    val isMuted: Boolean get() = try {
        mutedUntil.isNotBlank() && LocalDateTime.parse(mutedUntil).isAfter(LocalDateTime.now())
    } catch (e: Exception) {
        false
    }
}
