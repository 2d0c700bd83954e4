/*
 * Limits how often a theme sync starts: within intervalMs of the last start, it refuses unless
 * changes are pending.
 */
package com.elvozo.app.theme

class AppThemeSyncThrottle(private val intervalMs: Long) {
    private var lastStartedAt: Long? = null

    @Synchronized fun shouldStart(nowMs: Long, hasPendingChanges: Boolean): Boolean {
        val last = lastStartedAt
        // With interval 1000 and last 5000, now 5500 is refused and 6000 is allowed. A clock
        // earlier than last also allows a start.
        if (!hasPendingChanges && last != null && nowMs >= last && nowMs - last < intervalMs) return false
        lastStartedAt = nowMs
        return true
    }

    @Synchronized fun reset() { lastStartedAt = null }
}
