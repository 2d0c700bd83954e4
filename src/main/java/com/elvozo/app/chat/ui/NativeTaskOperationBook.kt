/*
 * Gives each native task write intent a stable operation ID, so a retried request reuses the ID
 * from its first attempt. The payload is serialized canonically and hashed, then joined with
 * action, target and version into a key. That key maps to a random UUID, which is kept until
 * clear() is called.
 */
package com.elvozo.app.chat.ui

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** 原生任务写操作稳定 ID 簿：同一意图（动作、目标、版本与规范化载荷）重试时沿用同一 ID。 */
class NativeTaskOperationBook {
    private val values: MutableMap<String, String> = LinkedHashMap()

    @OptIn(ExperimentalStdlibApi::class)
    fun id(action: String, target: Long, version: Long, payload: JSONObject): String {
        val fingerprint = MessageDigest
            .getInstance("SHA-256")
            .digest(canonical(payload).toByteArray(Charsets.UTF_8))
            .toHexString()
        val key = "$action:$target:$version:$fingerprint"
        return values.getOrPut(key) {
            UUID.randomUUID().toString()
        }
    }

    fun clear() = values.clear()

    /**
     * Object keys are sorted, so {"b":1,"a":2} and {"a":2,"b":1} give the same text and the same
     * ID, while array order is kept.
     */
    private fun canonical(value: Any?): String =
        when (value) {
            is JSONObject ->
                value.keys().asSequence().toList().sorted().joinToString(
                    prefix = "{",
                    postfix = "}",
                ) { key -> "${JSONObject.quote(key)}:${canonical(value.opt(key))}" }

            is JSONArray ->
                (0 until value.length()).joinToString(
                    prefix = "[",
                    postfix = "]",
                ) { index -> canonical(value.opt(index)) }

            is String -> JSONObject.quote(value)
            else -> value.toString()
        }
}
