/*
 * Parses store-reception JSON into snapshots, tickets and receive results, and rejects anything
 * malformed or belonging to another conversation by throwing IllegalArgumentException. snapshot
 * and receive both build tickets through ticket. ticket reads fields through the integer,
 * optionalId and text helpers, so numbers, ids and strings follow one shared set of rules. It also
 * filters store conversations by authorization and picks the conversation id out of socket change
 * frames.
 */
package com.elvozo.app.chat.data

import com.elvozo.app.chat.ui.NativeServiceData
import com.elvozo.app.chat.ui.NativeTaskCapabilities
import org.json.JSONObject

internal object StoreReceptionData {
    /**
     * The id may come under either key, as a number or a string. For example "12" gives 12, while
     * "abc" or 0 gives null.
     */
    fun changedConversationId(frame: JSONObject): Long? {
        if (frame.optString("type") != "store-reception-changed") return null
        val id = (
            frame.opt("conversation_id")
                ?: frame.opt("conversationId")
                ?: return null
        ).toString().toLongOrNull()
        return id?.takeIf { it > 0L }
    }

    /**
     * Removes store conversations whose own id is not in authorizedStoreIds. Conversations of any
     * other type always pass.
     */
    fun visibleConversations(rows: List<ConversationEntity>, authorizedStoreIds: Set<Long>) =
        rows.filterNot { row -> row.type == "store" && row.id !in authorizedStoreIds }

    fun snapshot(json: JSONObject, expectedConversationId: Long): StoreReceptionSnapshot {
        val conversationId = integer(json, "conversationId")
        require(conversationId == expectedConversationId && conversationId > 0L) { "接待信息与当前会话不一致" }
        val pending = integer(json, "pendingCount")
        // The bound is needed because the value is later narrowed with toInt.
        require(pending in 0L..Int.MAX_VALUE.toLong()) { "待办数量格式错误" }
        val array = json.optJSONArray("tickets") ?: throw IllegalArgumentException("接待响应缺少待办列表")
        val tickets = (0 until array.length()).map { index ->
            ticket(array.optJSONObject(index) ?: throw IllegalArgumentException("待办格式错误"))
        }
        // Rejects duplicate ids, which keeps lookups by id, such as select's singleOrNull,
        // unambiguous.
        require(tickets.map { it.id }.distinct().size == tickets.size) { "接待响应含重复待办" }
        // Only a JSON boolean true enables a capability. A string "true" or a missing capabilities
        // object gives false.
        return StoreReceptionSnapshot(
            conversationId = conversationId,
            pendingCount = pending.toInt(),
            tickets = tickets,
            storeId = optionalId(json, "storeId"),
            canCreateTask = json.optJSONObject("capabilities")?.opt("canCreateTask") == true,
            canViewAlerts = json.optJSONObject("capabilities")?.opt("canViewAlerts") == true,
        )
    }

    fun receive(json: JSONObject, expectedTicketId: Long): StoreReceiveResult {
        val ticketJson = json.optJSONObject("ticket") ?: throw IllegalArgumentException("接待结果缺少待办")
        val ticket = ticket(ticketJson)
        require(ticket.id == expectedTicketId) { "接待结果与当前待办不一致" }
        // replayed must be a real boolean; a missing value or a string is an error.
        val replayed = json.opt("replayed") as? Boolean
            ?: throw IllegalArgumentException("接待结果缺少重试状态")
        return StoreReceiveResult(ticket, optionalId(json, "replyMessageId"), replayed)
    }

    fun ticket(json: JSONObject): StoreReceptionTicket {
        val id = integer(json, "id")
        val version = integer(json, "version")
        val status = text(json, "status") ?: throw IllegalArgumentException("待办缺少状态")
        // Version 0 is allowed but id must be positive. A blank summary falls back to the default
        // text.
        require(id > 0L && version >= 0L) { "待办编号或版本格式错误" }
        return StoreReceptionTicket(
            id = id,
            status = status,
            summary = text(json, "summary") ?: "待处理事项",
            sourceMessageId = optionalId(json, "sourceMessageId"),
            assignedTo = optionalId(json, "assignedTo"),
            version = version,
            deadlineAt = text(json, "deadlineAt"),
            templateKey = text(json, "templateKey"),
            replyPreview = text(json, "replyPreview"),
            handoff = json.optJSONObject("handoff")?.let(NativeServiceData::handoff),
            capabilities = NativeTaskCapabilities.parse(json.optJSONObject("capabilities")),
            receptionMessageId = optionalId(json, "receptionMessageId"),
        )
    }

    /**
     * Accepts a number or a numeric string through toString. A missing key, or a value such as
     * 1.5, throws.
     */
    private fun integer(json: JSONObject, key: String): Long {
        val value = json.opt(key)
        return value?.toString()?.toLongOrNull() ?: throw IllegalArgumentException("$key 格式错误")
    }

    /**
     * An absent or null key gives null, as does 0. A negative value throws.
     */
    private fun optionalId(json: JSONObject, key: String): Long? {
        if (!json.has(key) || json.isNull(key)) return null
        val value = integer(json, key)
        require(value >= 0L) { "$key 格式错误" }
        return value.takeIf { it > 0L }
    }

    /**
     * A value that is not a string throws. Surrounding whitespace is trimmed, and a blank string
     * gives null.
     */
    private fun text(json: JSONObject, key: String): String? {
        if (!json.has(key) || json.isNull(key)) return null
        val value = json.opt(key) as? String ?: throw IllegalArgumentException("$key 格式错误")
        return value.trim().takeIf { it.isNotEmpty() }
    }
}
