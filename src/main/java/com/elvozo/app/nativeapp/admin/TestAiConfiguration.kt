/*
 * Posts an empty body to the AI test endpoint, then toasts the returned model and latency.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun NativeAdminActivity.testAiConfiguration() {
    val result = api.obj("/api/business/admin/service-configuration/ai/test", "POST", JSONObject())
    // A latencyMs of 120 is shown as "120ms".
    toast("连接成功 · ${str(result, "model")} · ${str(result, "latencyMs")}ms")
}
