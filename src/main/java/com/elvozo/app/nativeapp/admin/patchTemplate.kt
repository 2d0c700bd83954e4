/*
 * Sends obj as a PATCH to the template named by value's id, throwing before the request if that id
 * is missing or not numeric.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

private suspend fun NativeAdminActivity.patchTemplate(value: JSONObject, obj: JSONObject) {
    api.call("/api/business/admin/video-bg-templates/${value.getLong("id")}", "PATCH", obj)
}
