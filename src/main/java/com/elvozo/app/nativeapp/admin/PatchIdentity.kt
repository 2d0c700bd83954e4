/*
 * Sends the form as a PATCH to the identity path under base.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun NativeAdminActivity.patchIdentity(base: String, form: JSONObject) {
    api.call("$base/identity", "PATCH", form)
}
