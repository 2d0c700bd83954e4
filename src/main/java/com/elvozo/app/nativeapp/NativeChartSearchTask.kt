/*
 * Runs one chart search for the activity: either a pattern ("graphic") analysis or a linked-chart
 * preparation. Heavy work runs on Dispatchers.Default, and the results are written into the
 * current game's draft. After each asynchronous step, the revision and game captured at
 * construction are compared with the activity's current values, and stale results are dropped
 * silently. Graphic searches go to the activity's shared pattern engine, which is created lazily,
 * and finish in a callback; other actions update the draft and the end index, then re-render.
 * Failures other than cancellation become a draft status message.
 */
package com.elvozo.app.nativeapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class NativeChartSearchTask(
    private val action: String,
    private val input: String,
    private val activity: NativeChartActivity,
    private val revision: Long,
    private val selectedGame: String,
    private val draft: NativeChartSearchSession.Draft,
    private val query: NativeChartSearchQuery,
    private val request: NativeLinkedChartRequest,
) {
    suspend fun execute() {
        try {
            if (action == "graphic") {
                // Blank input falls back to five periods.
                val days = if (input.isBlank()) 5 else input.toIntOrNull()
                    ?: throw IllegalArgumentException("请输入3至15的图形期数")
                val states = activity.chartIndicators
                val patternInput = withContext(Dispatchers.Default) {
                    activity.buildGraphicInput(request, query, days, states)
                }
                // This is checked after the background step because a newer search or a game
                // switch may have happened while it ran.
                if (revision != activity.chartSearchRevision || selectedGame != activity.game) return
                (activity.patternEngine ?: NativeChartPatternEngine(activity).also { activity.patternEngine = it }).analyze(patternInput.json) { result ->
                    onGraphicAnalyzed(revision, selectedGame, activity, draft, patternInput, days, result)
                }
                // The graphic path leaves draft.running unchanged here; onGraphicAnalyzed clears
                // it.
                return
            }
            val chartState = withContext(Dispatchers.Default) { request.prepare() }
            if (revision != activity.chartSearchRevision || selectedGame != activity.game) return
            draft.query = query
            draft.samples = chartState.searchResult
            draft.status = chartState.searchResult?.summary.orEmpty()
            draft.running = false
            // The end index follows the last matched sample; with no search result it falls back
            // to query.cutoff.
            activity.chartEndIndex = chartState.searchResult?.indices?.lastOrNull() ?: query.cutoff
            draft.graphic = null
            draft.selectedCandidate = null
            draft.candidates = emptyMap()
            activity.klineRelationNumber = null
            // Only the multi and current actions save the request's condition as the quick
            // indicator and hand it to the quick editor; with no condition, null is stored.
            if (action in setOf("multi", "current")) {
                activity.quickIndicatorCondition = request.condition?.let(activity.quickIndicatorStore::save)
                activity.klineRelationNumber = null
                request.condition?.let { activity.quickEditor?.acceptCondition(it) }
            }
            activity.render()
        } catch (error: Exception) {
            // Cancellation is rethrown so that coroutine cancellation is never shown as a search
            // error.
            if (error is CancellationException) throw error
            if (revision != activity.chartSearchRevision || selectedGame != activity.game) return
            draft.running = false
            draft.status = error.message ?: "搜索失败，请检查输入"
            activity.refreshChartDrawer()
        }
    }

    private fun onGraphicAnalyzed(
        revisionAtStart: Long,
        selectedAtStart: String,
        activity: NativeChartActivity,
        draft: NativeChartSearchSession.Draft,
        patternInput: NativeChartPatternInput,
        days: Int,
        result: Result<JSONObject>,
    ) {
        // A destroyed activity is also rejected, because the engine callback can arrive after the
        // screen has gone.
        if (
            revisionAtStart != activity.chartSearchRevision ||
            selectedAtStart != activity.game ||
            activity.isDestroyed
        ) return
        draft.running = false
        result.onFailure { error ->
            draft.status = "规律图形失败：${error.message}"
            activity.refreshChartDrawer()
        }.onSuccess { graphic ->
            if (!graphic.optBoolean("valid")) {
                draft.status = graphic.optString("error", "规律图形数据不足")
            } else {
                draft.graphic = graphic
                draft.candidates = patternInput.candidates
                draft.status =
                    "规律图形 · 最近${days}期 · 历史截至${graphic.optString("endPeriod")} · 点击排名应用到三图"
            }
            activity.refreshChartDrawer()
        }
    }
}
