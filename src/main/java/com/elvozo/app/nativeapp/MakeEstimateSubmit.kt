/*
 * Confirms a quote by submitting its id and fingerprint with the activity's current request id,
 * flagged as confirmed.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun makeEstimateSubmit(activity: NativeMarketingVideoActivity, quote: JSONObject) {
    activity.submitPending(JSONObject()
        .put("estimateId", quote.optString("id"))
        .put("fingerprint", quote.optString("fingerprint"))
        .put("requestId", activity.requestId)
        .put("confirmed", true))
}
