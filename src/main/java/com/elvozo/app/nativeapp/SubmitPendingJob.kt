/*
 * Parses the pending string as JSON and submits it; malformed JSON throws JSONException.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeMarketingVideoActivity.submitPendingJob(pending: String) {
    submitPending(JSONObject(pending))
}
