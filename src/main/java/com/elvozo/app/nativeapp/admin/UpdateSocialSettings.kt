/*
 * Sends body as a PATCH to the admin social settings endpoint.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

suspend fun updateSocialSettings(activity: NativeAdminActivity, body: JSONObject) { activity.api.call("/api/business/admin/social-settings", "PATCH", body) }
