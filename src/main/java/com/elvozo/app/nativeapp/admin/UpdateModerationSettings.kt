/*
 * Sends body as a PATCH to the moderation settings endpoint, returning nothing.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

suspend fun updateModerationSettings(activity: NativeAdminActivity, body: JSONObject) { activity.api.call("/api/business/moderation/settings", "PATCH", body) }
