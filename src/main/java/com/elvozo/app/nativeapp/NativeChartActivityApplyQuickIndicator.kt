/*
 * Runs the quick-indicator bucket calculation on Dispatchers.Default, then applies the condition
 * only if this is still the latest calculation. If the condition's game differs from the current
 * one, chart position and relation modes are reset and the chart reloads; otherwise the chart
 * re-renders and the drawer collapse runs against the linked chart.
 */
package com.elvozo.app.nativeapp

import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeChartActivity.applyQuickIndicatorJob(calculationToken: Long, target: NativeQuickIndicatorCondition, collapseAfterApply: Boolean, interactionRevision: Long) {
    // Cancellation is rethrown from the catch so the coroutine still stops, and failures of a
    // superseded calculation stay silent, like their results.
    try {
        withContext(Dispatchers.Default) { NativeQuickIndicatorData.probabilityBuckets(target) }
        // A newer calculation has started; drop this result.
        if (calculationToken != quickIndicatorCalculationToken) return
        val gameChanged = target.game != game
        takeQuickIndicatorCondition(target); currentKlineReport = null
        if (gameChanged) { chartEndIndex = -1; relationModes.clear(); title.text = trendGameTitle(); load() } else render { linkedChart?.let { applyQuickIndicatorCollapseDrawer(collapseAfterApply, calculationToken, interactionRevision, target, it) } }
    } catch (error: Exception) { if (error is CancellationException) throw error; if (calculationToken != quickIndicatorCalculationToken) return; Toast.makeText(this@applyQuickIndicatorJob, "快捷指标计算失败：${error.message ?: "未知错误"}", Toast.LENGTH_LONG).show() }
}
