/*
 * Posts the form to dissolve the group whose id the JSON holds.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun NativeAdminActivity.dissolveGroup(group: JSONObject, form: JSONObject) {
    api.call("/api/business/admin/groups/${group.getLong("id")}/dissolve", "POST", form)
}
