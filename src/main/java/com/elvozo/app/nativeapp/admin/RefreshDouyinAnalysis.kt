/*
 * Starts a video analysis refresh with an empty POST body and passes the result to
 * reportAnalysisBatch.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

private suspend fun NativeAdminActivity.refreshDouyinAnalysis() {
    val result = api.obj("/api/business/admin/douyin-source/v1/videos/analysis/refresh", "POST", JSONObject())
    reportAnalysisBatch(result)
}
