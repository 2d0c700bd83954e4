/*
 * POSTs body as a review of the moderation case whose long id comes from current.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

suspend fun reviewModerationCase(activity: NativeAdminActivity, current: JSONObject, body: JSONObject) { activity.api.call("/api/business/moderation/cases/${current.getLong("id")}/review", "POST", body) }
