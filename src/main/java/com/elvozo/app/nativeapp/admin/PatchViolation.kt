/*
 * Sends the given body as a PATCH to one violation, addressed by the item's numeric id.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun patchViolation(activity: NativeAdminActivity, item: JSONObject, body: JSONObject) {
    activity.api.call("/api/business/admin/violations/${item.getLong("id")}", "PATCH", body)
}
