/*
 * PATCHes the feedback entry whose id is read from item, sending body unchanged.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

suspend fun updateFeedback(activity: NativeAdminActivity, item: JSONObject, body: JSONObject) { activity.api.call("/api/business/admin/feedback/${item.getLong("id")}", "PATCH", body) }
