/*
 * Deletes user targetId, refusing unless the form's confirmation exactly matches the required
 * phrase.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun NativeAdminActivity.deleteUser(form: JSONObject) {
    if (form.str("confirmation") != "注销用户") throw IllegalArgumentException("请输入“注销用户”确认")
    api.call("/api/business/users/$targetId", "DELETE", form)
}
