/*
 * Prepares linked charts on Dispatchers.Default and passes them to onPrepared only if
 * chartRenderRevision still equals the captured revision, so any newer render supersedes this one.
 * Failures other than cancellation pass the same check before they set the current game's draft
 * status, refresh the drawer and show a long toast. Stale failures are dropped silently, and
 * cancellation is rethrown.
 */
package com.elvozo.app.nativeapp

import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NativeChartPrepareLinkedTask(
    private val revision: Long,
    private val activity: NativeChartActivity,
    private val onPrepared: (NativePreparedLinkedCharts) -> Unit,
    private val request: NativeLinkedChartRequest,
) {
    suspend fun execute() {
        try {
            val prepared = withContext(Dispatchers.Default) { request.prepare() }
            if (revision == activity.chartRenderRevision) onPrepared(prepared)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (revision == activity.chartRenderRevision) {
                activity.chartSearchSession.draft(activity.game).apply {
                    status = error.message ?: "图表计算失败，请重试"
                    activity.refreshChartDrawer()
                }
                Toast.makeText(activity, error.message ?: "图表计算失败", Toast.LENGTH_LONG).show()
            }
        }
    }
}
