/*
 * Posts the form as owner actions for the store with this id.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun NativeAdminActivity.ownerActions(store: JSONObject, form: JSONObject) {
    api.call("/api/business/admin/stores/${store.getLong("id")}/owner-actions", "POST", form)
}
