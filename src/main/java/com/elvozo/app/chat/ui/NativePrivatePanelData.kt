/*
 * Strict readers for server JSON. Each reads one key and calls error, which throws
 * IllegalStateException, when the value is missing or has the wrong type; none of them fall back
 * to a default. The optional variants return null or an empty list only when the key is absent or
 * JSON null. date formats a timestamp for display.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object NativePrivatePanelData {
    fun flag(value: JSONObject, key: String): Boolean = value.opt(key) as? Boolean ?: error("服务器缺少有效开关：$key")
    fun number(value: JSONObject, key: String): Long {
        val number = value.opt(key) as? Number ?: error("服务器缺少有效编号：$key")
        val long = number.toLong()
        // Rejects negative and fractional values. For example, 3.5 becomes 3, whose double no
        // longer equals 3.5, so it fails.
        require(long >= 0 && long.toDouble() == number.toDouble()) { "服务器编号格式错误：$key" }
        return long
    }

    fun text(value: JSONObject, key: String): String = value.opt(key) as? String ?: error("服务器缺少有效文本：$key")
    /**
     * A present, non-null value of another type still throws through text.
     */
    fun optionalText(value: JSONObject, key: String): String? = if (value.has(key) && !value.isNull(key)) text(value, key) else null

    fun objects(value: JSONObject, key: String): List<JSONObject> {
        val array = value.optJSONArray(key) ?: error("服务器缺少有效列表：$key")
        // A single non-object element fails the whole list; it is not skipped.
        return List(array.length()) { index -> array.optJSONObject(index) ?: error("服务器列表格式错误：$key") }
    }

    fun objectsOrEmpty(value: JSONObject, key: String): List<JSONObject> =
        if (!value.has(key) || value.isNull(key)) emptyList() else objects(value, key)

    fun strings(value: JSONObject, key: String): List<String> {
        val array = value.optJSONArray(key) ?: error("服务器缺少有效列表：$key")
        return List(array.length()) { index -> array.opt(index) as? String ?: error("服务器列表格式错误：$key") }
    }

    /**
     * Tries an offset timestamp shifted to the device zone first, then a zone-less local one. Null
     * or blank input gives one placeholder, and text that matches neither form gives another.
     */
    fun date(value: String?): String = if (value.isNullOrBlank()) "时间未记录" else runCatching {
        OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
    }.recoverCatching { LocalDateTime.parse(value) }
        .getOrNull()?.format(DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")) ?: "时间格式不可用"
}
