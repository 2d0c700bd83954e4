/*
 * Loads a game's draw history, turns it into chart-model input and renders it, applying the result
 * to the activity only while the session token is still current. Rows are refetched only on
 * refresh, on a game change or when none are cached. A cutoff period is turned into a count of
 * retired draws. A successful render stores the settings, swaps saved chart state when the scope
 * changes, and finishes viewport and column placement in a posted block.
 */
package com.elvozo.app.nativeapp

import android.view.View
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class NativeDesktopTrendActivityLoad(
    val refresh: Boolean,
    val activity: NativeDesktopTrendActivity,
    val requested: NativeDesktopTrendSettings,
    val token: NativeTaskSession.Token,
    val cutoff: String?,
    val latest: Boolean,
) {
    suspend operator fun invoke() {
        val game = requested.game
        try {
            if (refresh || activity.rowsGame != game || activity.rows.isEmpty()) {
                // A personal lottery's screen reads that lottery's own draws.
                val history = if (activity.personal.active && game == activity.personal.game) activity.personal.load().rows else {
                    val response = NativeApiClient(activity).request("/api/lottery/history/$game")
                    withContext(Dispatchers.Default) { NativeDesktopTrendData.decodeHistory(response, game) }
                }
                // Another load may have started during the fetch, and a stale result must not
                // replace the cached rows.
                if (!activity.session.isCurrent(token)) return
                activity.rows = history
                activity.rowsGame = game
            }
            require(activity.rows.isNotEmpty()) { "当前彩种暂无开奖历史" }
            cutoff?.let { expected ->
                val index = activity.rows.indexOfFirst { it.period == expected }
                require(index >= 0) { "所选期号不在当前历史中，请刷新区分图" }
                // Retired counts the rows after the matched one; with 100 rows and the match at
                // index 97, retired is 2.
                requested.retired = activity.rows.lastIndex - index
                // A chosen period takes precedence over any saved viewport.
                activity.restoredViewport = null
            }
            // At least one row must remain; 10 rows allow retired values 0 through 9.
            require(requested.retired < activity.rows.size) { "退期数超过可用历史，请在更多中恢复最新" }
            // Values are parsed with toInt, so a non-numeric value throws and ends in the generic
            // error handler below.
            val input = requested.modelInput().put(
                "rows",
                JSONArray(
                    activity.rows.map { row ->
                        JSONObject()
                            .put("period", row.period)
                            .put("date", row.date)
                            .put("values", JSONArray(row.values.map(String::toInt)))
                            .also { result ->
                                if (row.zones.isNotEmpty()) {
                                    result.put(
                                        "zones",
                                        JSONObject().also { zones ->
                                            row.zones.forEach { (zone, values) ->
                                                zones.put(zone, JSONArray(values.map(String::toInt)))
                                            }
                                        },
                                    )
                                }
                            }
                    },
                ),
            )
            activity.engine.render(input) { result ->
                if (!activity.session.isCurrent(token) || activity.isFinishing || activity.isDestroyed) return@render
                activity.busy.visibility = View.GONE
                result.fold(
                    onSuccess = { report ->
                        try {
                            activity.settings = requested
                            activity.pendingCutoff = null
                            // Chart state is keyed by game:view:form; on a change, state is saved
                            // under the old key before the new key's state is restored.
                            val nextScope = "${activity.settings.game}:${activity.settings.view}:${activity.settings.form}"
                            if (nextScope != activity.scopeKey) {
                                activity.saveChartState()
                                activity.scopeKey = nextScope
                                activity.invalidChartState = false
                                activity.restoreChartState()
                            }
                            // A cutoff discards any viewport that restoreChartState just loaded.
                            if (cutoff != null) activity.restoredViewport = null
                            // Jumping to the latest column is requested only when no viewport will
                            // be restored.
                            activity.chart.setReport(report, activity.settings, latest && activity.restoredViewport == null)
                            // This runs on a later main-thread turn, so the token is checked again
                            // before the chart is touched.
                            activity.chart.post {
                                if (!activity.session.isCurrent(token)) return@post
                                // A restored viewport wins, and only without one does latest move
                                // to the newest column.
                                activity.restoredViewport?.let { (scale, left) -> activity.chart.restoreViewport(scale, left) }
                                    ?: if (latest) activity.chart.moveLatest() else Unit
                                // A pending column is applied once and then cleared.
                                activity.pendingColumn?.let(activity.chart::scrollToColumn)
                                activity.pendingColumn = null
                                activity.chart.alignRestoredColumn()
                                activity.restoredViewport = null
                                activity.initial = false
                                activity.loading = false
                                activity.status.visibility = View.GONE
                                activity.chart.visibility = View.VISIBLE
                                activity.chart.isEnabled = true
                                activity.updateTitle()
                                activity.persist()
                            }
                        } catch (failure: Exception) {
                            // Tapping the error clears this scope's saved preference, resets the
                            // key and reloads.
                            activity.invalidChartState = true
                            activity.showError("走势图状态读取失败：${failure.message}\n点击清除当前图表的标注状态并重试")
                            activity.status.setOnClickListener {
                                activity.prefs.edit().remove(activity.scopeKey).apply()
                                activity.scopeKey = ""
                                activity.invalidChartState = false
                                activity.load()
                            }
                        }
                    },
                    onFailure = { activity.showError("走势图加载失败：${it.message}\n点击重试") },
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it is not reported as a load failure.
            throw error
        } catch (error: Exception) {
            // Errors from a superseded load stay silent.
            if (activity.session.isCurrent(token)) {
                activity.busy.visibility = View.GONE
                activity.showError("走势图加载失败：${error.message}\n点击重试")
            }
        }
    }
}
