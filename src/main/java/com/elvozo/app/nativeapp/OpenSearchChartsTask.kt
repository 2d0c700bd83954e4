/*
 * Builds quick-comparison chart entries for one search result on a background dispatcher. If the
 * activity still shows that same result, view mode and identity, it opens them in a comparison
 * dialog. The caller's coroutine controls the work, so cancellation passes straight through. Any
 * other exception becomes a toast.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.chat.net.AuthStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class OpenSearchChartsTask(
    private val activity: NativeCalculatorActivity,
    private val result: NativeCalculatorSearchResult,
    private val custom: Boolean,
    private val owner: AuthStore.Snapshot,
    private val chartName: String,
    private val label: String,
    private val window: Int
) {
    suspend fun run() {
        try {
            // The ensureActive callback lets the entry builder stop early once the coroutine is
            // cancelled; that stop surfaces as the CancellationException rethrown below.
            val entries = withContext(Dispatchers.Default) {
                result.comparisonEntries(window) { coroutineContext.ensureActive() }
            }
            // The identity check (!==) against the activity's current data for the chosen mode
            // shows whether a newer search replaced this one, even one with equal content.
            val omission = if (custom) activity.customSearchResultData else activity.omissionResultData
            // Drop the result if the search, view or identity changed while the entries were built
            if (
                result !== omission ||
                custom != (activity.analysisView == "custom") ||
                !AuthStore.isCurrentIdentity(owner) ||
                activity.personal.active && !activity.personal.current ||
                activity.isFinishing
            ) {
                return
            }
            NativeQuickComparisonDialog(
                activity,
                "$chartName · $label",
                entries.first().kline.window,
                entries,
                NativeChartIndicatorSettings(),
                NativeChartDisplaySettings(),
                { page -> activity.copyComparisonPage(page, "${chartName}同屏三图") },
                { },
                true,
                true
            ).show()
        } catch (error: CancellationException) {
            // Cancellation is a subclass of Exception, so this catch must come first; otherwise a
            // cancelled build would be shown as a failure toast.
            throw error
        } catch (error: Exception) {
            activity.toast("同屏生成失败：${error.message ?: "未知错误"}")
        }
    }
}
