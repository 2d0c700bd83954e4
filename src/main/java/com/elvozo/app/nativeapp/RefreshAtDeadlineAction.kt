/*
 * Waits the given time, then reloads the list or the same detail, but only if the screen still
 * shows what was scheduled.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.delay

internal class RefreshAtDeadlineAction(
    private val wait: Long,
    private val activity: NativeGroupBuyActivity,
    private val id: Long?,
) {
    suspend fun run() {
        delay(wait)
        // A null id stands for the list view; create mode or a different detailId cancels the
        // refresh.
        if (activity.createMode || activity.detailId != id) return
        if (id == null) activity.loadList(activity.currentScope) else activity.loadDetail(id)
    }
}
