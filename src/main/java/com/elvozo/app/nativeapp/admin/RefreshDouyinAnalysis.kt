/*
 * Starts a video analysis refresh with an empty POST body and passes the result to
 * reportAnalysisBatch; the one-video form triggers a server-side re-analysis of one video by its id.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun NativeAdminActivity.refreshDouyinAnalysis() {
    val result = api.obj("/api/business/admin/douyin-source/v1/videos/analysis/refresh", "POST", JSONObject())
    reportAnalysisBatch(result)
}

internal suspend fun NativeAdminActivity.refreshDouyinAnalysis(id: String) {
    val result = api.obj("/api/business/admin/douyin-source/v1/videos/$id/analysis/refresh", "POST", JSONObject())
    // Only a FAILED status throws; any other status returns normally.
    if (result.str("status") == "FAILED") throw IllegalStateException(result.str("errorMessage", "分析失败"))
}
