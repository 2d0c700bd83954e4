/*
 * Computes quick-comparison chart entries off the main flow, then shows them in
 * NativeQuickComparisonDialog if the request is still current. Any failure ends as a toast.
 */
package com.elvozo.app.nativeapp

import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * After the background work, token is compared with the activity's quickComparisonToken, and a
 * mismatch silently drops the result.
 */
internal suspend fun NativeChartActivity.showQuickComparisonSeries(
    token: Long,
    targetGame: String,
    coldPlans: Boolean,
    digitGame: Boolean,
    digitMode: Boolean,
    base: NativeQuickIndicatorCondition,
    safePeriod: Int,
    requestedConditions: List<NativeQuickIndicatorCondition>?,
    sourceRows: List<NativeDrawRow>
) {
    try {
        // withContext returns to the caller's dispatcher afterward, so the dialog and toast are
        // created there.
        val entries = withContext(Dispatchers.Default) {
            quickComparisonEntries(
                requestedConditions = requestedConditions,
                base = base,
                digitMode = digitMode,
                digitGame = digitGame,
                targetGame = targetGame,
                coldPlans = coldPlans,
                sourceRows = sourceRows,
                safePeriod = safePeriod
            )
        }
        // Ignore the result if a newer request was started or the screen is gone.
        if (token != quickComparisonToken || targetGame != game || isFinishing || isDestroyed) return
        // Thrown inside the try, so it reaches the catch and appears in the toast as this message.
        if (entries.isEmpty()) throw IllegalArgumentException("当前形态没有可同屏的系列")
        // coldPlans outranks every other flag, and digitMode only matters when digitGame is true.
        val title = if (coldPlans) {
            "${gameName(targetGame)} · 冷补搜索${entries.size}组方案同屏"
        } else if (!digitGame) {
            "${gameName(targetGame)} · 当前快捷条件同屏"
        } else if (digitMode) {
            "${gameName(targetGame)} · 0至9胆码同屏"
        } else {
            "${gameName(targetGame)} · ${NativeDigitConditionData.formLabel(base.form)}形态同屏"
        }
        NativeQuickComparisonDialog(
            activity = this,
            title = title,
            periodCount = safePeriod,
            entries = entries,
            indicators = chartIndicators,
            display = chartDisplay,
            onCopy = quickComparisonViewAction(),
            onApply = { condition ->
                quickEditor?.acceptCondition(condition)
                applyQuickIndicator(condition)
            }
        ).show()
    } catch (exception: Exception) {
        // Rethrowing keeps coroutine cancellation propagating, so cancelled work shows no toast.
        if (exception is CancellationException) throw exception
        // Any other failure, including one while building entries, ends as a long toast.
        Toast.makeText(
            this,
            "同屏三图生成失败：${exception.message ?: "未知错误"}",
            Toast.LENGTH_LONG
        ).show()
    }
}
