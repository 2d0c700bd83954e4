/*
 * Fetches one template's analysis object, placing id directly into the request path.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

private suspend fun NativeAdminActivity.fetchAnalysis(id: String): JSONObject =
    api.obj("/api/business/douyin-source/templates/$id/analysis")
