/*
 * Parses a store handoff frame into a Signal. Any frame of another type yields null, and
 * conversationId is optional.
 */
package com.elvozo.app.chat.data

import org.json.JSONObject

object NativeHandoffAlertData {
    data class Signal(
        val storeId: Long,
        val ticketId: Long,
        val handoffVersion: Long,
        val conversationId: Long?
    )

    /** 缺少必需字段或字段不是正数时整条丢弃。 */
    fun parse(frame: JSONObject): Signal? {
        if (frame.optString("type") != "store-handoff-request") return null
        val storeId = frame.parsePositive("storeId") ?: return null
        val ticketId = frame.parsePositive("ticketId") ?: return null
        val version = frame.parsePositive("handoffVersion") ?: return null
        return Signal(storeId, ticketId, version, frame.parsePositive("conversationId"))
    }

    private fun JSONObject.parsePositive(key: String): Long? =
        (opt(key) as? Number)?.toString()?.toLongOrNull()?.takeIf { it > 0 }
}
