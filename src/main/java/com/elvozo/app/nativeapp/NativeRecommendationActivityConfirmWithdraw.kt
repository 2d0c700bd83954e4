/*
 * Posts a withdraw for one recommendation and accepts only a reply whose data object, or else
 * root, reports status withdrawn; any failure shows a toast.
 */
package com.elvozo.app.nativeapp

import android.widget.Toast
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun NativeRecommendationActivity.confirmWithdrawRequest(item: NativeRecommendationItem) {
    try {
        val response = api.request("/api/business/recommendations/" + item.id + "/withdraw", "POST", JSONObject())
        val root = response.json as? JSONObject ?: throw IllegalStateException("撤回结果未确认，请刷新")
        val data = root.optJSONObject("data") ?: root
        if (data.optString("status") != "withdrawn") throw IllegalArgumentException("撤回结果未确认，请刷新")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Toast.makeText(this, error.message ?: "撤回失败，请刷新确认", Toast.LENGTH_LONG).show()
    } finally {
        // Runs on success, failure and cancellation alike, so the action unlocks and the list
        // reloads either way.
        actionPending = false
        load()
    }
}
