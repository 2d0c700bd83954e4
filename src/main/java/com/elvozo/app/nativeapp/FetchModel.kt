/*
 * Fetches a recommendation model for one game and mode and renders it, along one of two paths.
 * With a personal dataset active, it sends that dataset's rows to the local engine and waits
 * through a cancellable suspension. Otherwise it posts the options to the public API. The token is
 * the generation the caller captured, and a result or error is shown only while the activity's
 * generation still equals it. Coroutine cancellation is rethrown, and other failures go to
 * showError.
 */
package com.elvozo.app.nativeapp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun NativeAiRecommendationActivity.fetchModel(
    key: String,
    definition: JSONObject,
    long: Int,
    recent: Int,
    backtest: Int?,
    variableBase: Boolean,
    value: Int?,
    token: Int,
) {
    try {
        // A null backtest leaves out the backtestCount key, because JSONObject.put removes a key
        // when given null; the same applies to a null valueCount.
        val options = JSONObject()
            .put("gameKey", key).put("modeId", definition.getString("id"))
            .put("longWindow", long).put("recentWindow", recent).put("backtestCount", backtest)
        if (extendedAlgorithmsAvailable) options.put("includeExtendedAlgorithms", true)
        if (variableBase) options.put("valueCount", value)
        if (personal.active) {
            val dataset = personal.load()
            options.put("gameName", dataset.lottery.name)
                .put("positionCountOverride", dataset.star ?: JSONObject.NULL)
                .put("rows", JSONArray(dataset.rows.map {
                    JSONObject().put("period", it.period).put("date", it.date)
                        .put("values", JSONArray(it.values.map { value -> value.toInt() }))
                        .put("zones", JSONObject(it.zones.mapValues { (_, values) ->
                            JSONArray(values.map { value -> value.toInt() })
                        }))
                }))
            val result = suspendCancellableCoroutine<JSONObject> { continuation ->
                personalEngine.render(
                    JSONObject().put("action", "personal-model").put("options", options),
                    ModelRenderCallback(continuation),
                )
                // Registering this handler lets a cancelled fetch stop the engine instead of
                // leaving it running.
                continuation.invokeOnCancellation(ModelCancelHandler(this))
            }
            // Results of a superseded request are dropped.
            if (token == generation) {
                gameNames = listOf(personal.name)
                buildLotteryStrip()
                renderModel(result)
            }
        } else {
            val response = api.request("/api/business/public/ai-recommendation/model", "POST", options)
            if (token != generation) return
            val data = (response.json as? JSONObject) ?: error("推荐数据格式无效")
            renderModel(data.optJSONObject("data") ?: data, options)
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation passes up the coroutine rather than being shown as an
        // error by the handler below.
        throw error
    } catch (error: Exception) {
        if (token == generation) showError(error)
    }
}
