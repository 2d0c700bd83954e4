/*
 * Requests an official recommendation for one game and mode, shows the confirmed record, then
 * reloads the first page of saved records. The token is checked against the activity's generation
 * so stale results and failures leave the views alone, while the generate button is re-enabled on
 * every exit path.
 */
package com.elvozo.app.nativeapp

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal suspend fun NativeAiRecommendationActivity.generateOfficialRecord(
    gameKey: String,
    modeId: String,
    token: Int,
    status: TextView,
    generate: Button,
    read: Button,
    cursor: Ref.ObjectRef<Long?>,
    stats: TextView,
    records: LinearLayout
) {
    try {
        val response = api.request(
            "/api/business/public/ai-recommendation/official",
            "POST",
            JSONObject().put("gameKey", gameKey).put("modeId", modeId)
        )
        // Responses arriving after a newer render are ignored.
        if (token != generation) {
            return
        }
        val record = response.json as? JSONObject ?: error("正式推荐响应无效")
        // Accepts either a body wrapped in data or the record itself.
        val payload = record.optJSONObject("data") ?: record
        // A missing or non-positive id counts as unconfirmed and lands in the failure branch.
        require(payload.optLong("id") > 0) { "正式推荐尚未确认" }
        showOfficialDetails(payload)
        readOfficialRecords(
            gameKey,
            modeId,
            false,
            read,
            cursor,
            token,
            stats,
            records,
            status
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops rather than showing a failure message.
        throw error
    } catch (error: Exception) {
        if (token == generation) {
            status.text = "正式推荐生成失败：${error.message ?: "请重试"}"
        }
    } finally {
        generate.isEnabled = true
    }
}
