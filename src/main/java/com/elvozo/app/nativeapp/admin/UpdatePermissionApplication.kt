/*
 * Sends body as a PATCH to the permission application whose id is read from item as a long.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

suspend fun updatePermissionApplication(activity: NativeAdminActivity, item: JSONObject, body: JSONObject) { activity.api.call("/api/business/admin/permission-applications/${item.getLong("id")}", "PATCH", body) }
