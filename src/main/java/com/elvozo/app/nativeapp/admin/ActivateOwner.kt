/*
 * Activates a store owner by posting the form, then uses the store id in the response to patch
 * that store's alliance-buy access.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun NativeAdminActivity.activateOwner(user: JSONObject, form: JSONObject) {
    val response = api.obj("/api/business/admin/store-owners/${user.getLong("id")}/activate", "POST", form)
    val storeId = response.getLong("id")
    // Runs only after activation succeeds, and getBoolean throws if allianceEnabled is absent.
    api.call(
        "/api/business/stores/$storeId/alliance-buy-access",
        "PATCH",
        JSONObject()
            .put("storeEnabled", form.getBoolean("allianceEnabled"))
            .put("storeNumber", form.str("storeNumber")),
    )
}
