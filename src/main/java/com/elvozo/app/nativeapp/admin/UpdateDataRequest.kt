/*
 * PATCHes the data request whose id is read from item, sending body as given.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

suspend fun updateDataRequest(activity: NativeAdminActivity, item: JSONObject, body: JSONObject) { activity.api.call("/api/business/admin/data-requests/${item.getLong("id")}", "PATCH", body) }
