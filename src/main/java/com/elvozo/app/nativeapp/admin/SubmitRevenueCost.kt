/*
 * Posts a cost entry for one account-opening row, stamped with the given request id.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun submitRevenueCost(requestId: String, activity: NativeAdminActivity, row: JSONObject, body: JSONObject) {
    body.put("requestId", requestId)
    // A missing or null salesperson becomes an empty string.
    if (body.isNull("salespersonId")) body.put("salespersonId", "")
    activity.api.call("/api/business/admin/account-openings/${query(row.str("id"))}/costs", "POST", body)
}
