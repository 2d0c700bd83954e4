/*
 * Checks two color fields, overlays every form field onto a copy of the slot, then sends one PATCH
 * whose slots object holds only this slot under its key.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun NativeAdminActivity.saveAdvertisement(item: JSONObject, fields: JSONObject) {
    // 颜色字段须为 # 加六位十六进制值
    val rawColors = listOf("fontColor", "backgroundColor")
    for (key in rawColors) {
        val value = str(fields, key)
        // The whole value must match, so "#12ab34" passes while "12ab34" or "#12ab34ff" throws
        // before any request is sent.
        require(Regex("#[0-9a-fA-F]{6}").matches(value)) { "颜色须填写#加六位十六进制值" }
    }
    // 将表单字段合并到原广告位配置上
    val merged = JSONObject(item.toString())
    val keys = fields.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        merged.put(key, fields.get(key))
    }
    val slots = JSONObject().put(str(item, "key"), merged)
    api.call("/api/business/admin/advertisements", "PATCH", JSONObject().put("slots", slots))
}
