/*
 * Sends the form as a PATCH to the elvozo-id path under base.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun NativeAdminActivity.patchElvozoId(base: String, form: JSONObject) {
    api.call("$base/elvozo-id", "PATCH", form)
}
