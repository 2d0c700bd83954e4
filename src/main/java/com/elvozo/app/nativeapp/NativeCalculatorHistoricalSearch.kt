/*
 * Runs one historical search and stores its outcome in one of two result slots on the activity,
 * then re-renders. Rows are loaded on the IO dispatcher and evaluated on the Default dispatcher.
 * The `filtered` flag chooses the custom-search fields; otherwise the omission fields are used.
 * Any failure except cancellation clears that slot's data and stores an error message instead.
 */
package com.elvozo.app.nativeapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun NativeCalculatorActivity.runHistoricalSearch(
    filtered: Boolean,
    payload: JSONObject,
    requestedGame: String,
    requestedName: String,
) {
    try {
        // A filtered search loads exactly historyWindow + recentWindow rows, so 30 + 10 loads 40
        // rows, and a missing key counts as 0. An unfiltered search always loads 5000 rows.
        val maxRows = if (filtered) payload.optInt("historyWindow") + payload.optInt("recentWindow") else 5000
        val rows = withContext(Dispatchers.IO) { loadHistoricalRows(this, maxRows, requestedGame) }
        val result = withContext(Dispatchers.Default) { searchHistoricalResult(this@runHistoricalSearch, payload, requestedName, rows) }
        // Only a result marked "valid" gets structured data. An invalid result still shows its
        // text, but its data is null. A missing mode or omissionN throws here and goes to the
        // error branch.
        val data = if (result.optBoolean("valid")) NativeCalculatorSearchResult(
            result,
            rows,
            payload.getString("mode"),
            payload.getInt("omissionN"),
        ) else null
        if (filtered) {
            customSearchResultData = data
            customSearchResult = NativeCalculatorOutputData.historicalDisplayText(result, true)
        } else {
            omissionResultData = data
            omissionResult = NativeCalculatorOutputData.historicalDisplayText(result, false)
        }
        render()
    } catch (error: CancellationException) {
        // Cancellation must propagate to the coroutine.
        throw error
    } catch (error: Exception) {
        if (filtered) {
            customSearchResultData = null
            customSearchResult = "搜索失败：${error.message ?: "历史数据不可用"}"
        } else {
            omissionResultData = null
            omissionResult = "搜索失败：${error.message ?: "历史数据不可用"}"
        }
        render()
    }
}
