/*
 * Fetches the full job for a history item by its id and displays it.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun loadHistoryShowJob(activity: NativeMarketingVideoActivity, item: JSONObject) {
    val job = activity.request("/api/marketing-video/jobs/${item.optString("id")}") as JSONObject
    activity.showJob(job)
}
