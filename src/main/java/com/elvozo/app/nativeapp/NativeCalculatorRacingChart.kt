/*
 * Loads a racing chart for a popup and shows it only if the request is still current and the popup
 * is still open. A failure under the same check shows a status message and re-enables the controls
 * for a retry. Cancellation is rethrown.
 */
package com.elvozo.app.nativeapp

import android.app.AlertDialog
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal suspend fun NativeCalculatorActivity.loadRacingChartIntoPopup(
    client: NativeApiClient,
    summary: NativeCustomLotterySummary,
    selection: NativeRacingData.Selection,
    chartGame: String,
    isCurrent: () -> Boolean,
    popup: AlertDialog,
    chartJob: Ref.ObjectRef<Job?>,
    status: TextView,
    button: View,
    sourceSpinner: Spinner,
) {
    try {
        val chart = loadRacingChart(client, summary, selection, chartGame)
        // A stale result is dropped silently.
        if (isCurrent() && popup.isShowing) {
            chartJob.element = null
            popup.dismiss()
            showRacingChart(summary, chart)
        }
    } catch (error: Exception) {
        // Cancellation must propagate to the coroutine.
        if (error is CancellationException) throw error
        if (isCurrent() && popup.isShowing) {
            // API errors get a fixed retry message. Other errors show their own message.
            status.text = if (error is NativeApiException) {
                "读取历史开奖失败，请重试"
            } else {
                error.message ?: "出图失败，请重试"
            }
            button.isEnabled = true
            sourceSpinner.isEnabled = true
        }
    }
}
