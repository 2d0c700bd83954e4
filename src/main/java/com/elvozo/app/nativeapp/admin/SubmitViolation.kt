/*
 * Records a compliance violation after turning its form strings into numbers.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun submitViolation(activity: NativeAdminActivity, body: JSONObject) {
    // Throws if userId is absent or not numeric.
    body.put("userId", body.getString("userId").toLong())
    body.put("severity", body.getString("severity").toInt())
    activity.api.call("/api/business/compliance/violations", "POST", body)
}
