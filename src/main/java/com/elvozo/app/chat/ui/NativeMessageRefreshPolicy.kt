/*
 * Filters refreshed rows and chooses the scroll and read actions.
 */
package com.elvozo.app.chat.ui

object NativeMessageRefreshPolicy {
    fun <T> tailRows(recent: List<T>, loadedServerIds: List<Long>, serverId: (T) -> Long?): List<T> {
        // Keeps rows with no server id or an id >= the oldest loaded one, so loaded [5,9] drops id
        // 4.
        val oldestLoaded = loadedServerIds.minOrNull() ?: return recent
        return recent.filter { row -> serverId(row)?.let { it >= oldestLoaded } ?: true }
    }

    /**
     * Own new rows force a scroll but suppress read reporting, and both otherwise need atBottom.
     */
    fun decide(hasNewRows: Boolean, hasIncomingServerRow: Boolean, mineNew: Boolean, atBottom: Boolean): NativeMessageRefreshDecision =
        NativeMessageRefreshDecision(
            scrollToBottom = hasNewRows && (atBottom || mineNew),
            reportRead = hasIncomingServerRow && !mineNew && atBottom
        )
}
