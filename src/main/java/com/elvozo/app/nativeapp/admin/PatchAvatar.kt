/*
 * Sends the form as a PATCH to the avatar path under base.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun NativeAdminActivity.patchAvatar(base: String, form: JSONObject) {
    api.call("$base/avatar", "PATCH", form)
}
