/*
 * Turns server JSON about chat messages into typed permission, recall and edit records, and checks
 * local message rows and login identity before an action runs. The conversation and command
 * builders both reuse the per-message parse, so every item passes the same checks. Any missing or
 * malformed value throws through require or error, so callers get either a fully checked object or
 * an exception.
 */
package com.elvozo.app.chat.data

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

internal object NativeMessageActionData {
    fun message(raw: JSONObject): NativeMessageActions {
        val id = number(raw, "id")
        require(id > 0)
        val capabilities = raw.optJSONObject("capabilities")
        val recordProtection = raw.optJSONObject("recordProtection")
        val reasons = raw.optJSONObject("denialReasons")
        // The parsed time is discarded; parsing only makes a malformed deadline throw, while the
        // original string is what gets stored.
        raw.opt("recallDeadlineAt").takeIf { it is String }?.let { OffsetDateTime.parse(it as String) }
        // Like the deadline, this only checks that any present version is non-negative; a missing
        // or non-numeric value stays null later.
        raw.opt("recordPolicyVersion").takeIf { it is Number }
            ?.let { (it as Number).toLong() }
            ?.let { require(it >= 0) { "服务器记录策略版本无效" } }
        // A missing protection object or codes array gives an empty code list rather than an
        // error.
        val protectionCodes = recordProtection?.optJSONArray("codes") ?: JSONArray()
        return NativeMessageActions(
            id = id,
            version = number(raw, "version"),
            serverNowMs = number(raw, "serverNowMs"),
            canRecall = flag(capabilities, "canRecall"),
            canDelete = flag(capabilities, "canDelete"),
            canEdit = flag(capabilities, "canEdit"),
            canForward = flag(capabilities, "canForward"),
            canReviewOriginal = flag(capabilities, "canReviewOriginal"),
            recallDeadlineAt = raw.opt("recallDeadlineAt") as? String,
            recordPolicyVersion = (raw.opt("recordPolicyVersion") as? Number)?.toLong(),
            isProtected = flag(recordProtection, "protected"),
            protectionCodes = (0 until protectionCodes.length()).map {
                protectionCodes.getString(it)
            },
            denialReasons = reasons?.keys()?.asSequence()
                ?.associateWith { reasons.getString(it) } ?: emptyMap(),
            recalled = flag(raw, "recalled"),
        )
    }

    fun conversation(
        raw: JSONObject,
        expectedConversation: Long,
        requestedIds: List<Long>,
    ): NativeConversationMessageActions {
        // At most 50 requested ids, all positive and unique, or the call fails before the response
        // is read.
        require(expectedConversation > 0 && requestedIds.size <= 50 &&
            requestedIds.all { it > 0 } && requestedIds.distinct().size == requestedIds.size)
        val conversation = number(raw, "conversationId")
        require(conversation == expectedConversation) { "消息权限所属会话不一致" }
        val array = raw.optJSONArray("items") ?: error("服务器缺少消息权限列表")
        val items = (0 until array.length()).map { message(array.getJSONObject(it)) }
        // Duplicate ids in the reply fail, and so does any mismatch with the request; for example,
        // asking for 4 and 7 but getting only 4 fails here.
        require(items.map { it.id }.distinct().size == items.size &&
            items.map { it.id }.toSet() == requestedIds.toSet()) { "消息权限列表与请求不一致" }
        return NativeConversationMessageActions(
            conversationId = conversation,
            serverNowMs = number(raw, "serverNowMs"),
            canClearLocal = flag(raw.optJSONObject("capabilities"), "canClearLocal"),
            itemsById = items.associateBy { it.id },
        )
    }

    fun recallSignal(raw: JSONObject): NativeRecallSignal {
        // The snake_case key wins when present; if neither key is present the 0 default fails the
        // check below.
        val conversation = raw.optLong("conversation_id", raw.optLong("conversationId", 0))
        val message = raw.optLong("message_id", raw.optLong("messageId", 0))
        require(conversation > 0 && message > 0) { "撤回事件缺少有效消息编号" }
        // A zero or negative recaller id becomes null instead of failing.
        val recalledBy = raw.optLong("recalled_by", raw.optLong("recalledBy", 0))
            .takeIf { it > 0 }
        return NativeRecallSignal(
            conversationId = conversation,
            messageId = message,
            recalledBy = recalledBy,
            recalledByName = (raw.opt("recalled_by_name") as? String)
                ?.trim()?.takeIf(String::isNotEmpty),
        )
    }

    fun editSignal(raw: JSONObject): NativeMessageEditSignal {
        // The key is chosen by presence, so a snake_case key with a bad value fails even if a
        // valid camelCase key exists.
        val conversation = number(raw, if (raw.has("conversation_id")) "conversation_id" else "conversationId")
        val message = number(raw, if (raw.has("message_id")) "message_id" else "messageId")
        require(conversation > 0 && message > 0) { "编辑事件缺少有效消息编号" }
        return NativeMessageEditSignal(conversation, message)
    }

    /**
     * Only a row this actor sent that has no server id and status 2 qualifies; a non-positive
     * actor never qualifies.
     */
    fun canDeleteFailedDraft(row: MessageEntity, actorId: Long): Boolean =
        actorId > 0 && row.senderId == actorId && row.serverId == null &&
            row.status == 2

    /**
     * Fails when the actor or credential captured earlier is missing or no longer matches the
     * current login.
     */
    fun requireSameIdentity(
        actorId: Long,
        credential: String?,
        currentActor: Long,
        currentCredential: String?,
    ) = require(actorId > 0 && !credential.isNullOrBlank() &&
        actorId == currentActor && credential == currentCredential) { "登录身份已变化，请重新打开聊天" }

    /**
     * Compares the row read earlier with a fresh read of the same row; any change to ids, sender
     * or status aborts.
     */
    fun requireUnchangedLocal(row: MessageEntity, current: MessageEntity) = require(
        row.localId == current.localId && row.serverId == current.serverId &&
            row.senderId == current.senderId && row.status == current.status,
    ) { "消息已变化，请重新操作" }

    /**
     * Server ids decide only when both rows have one; for example, serverId 9 against a null
     * serverId falls back to comparing positive local ids.
     */
    fun sameMessage(left: MessageEntity, right: MessageEntity) =
        if (left.serverId != null && right.serverId != null) left.serverId == right.serverId
        else left.localId > 0 && left.localId == right.localId

    fun commands(
        rows: List<NativeMessageActions>,
        operationId: (NativeMessageActions) -> String,
    ): JSONObject {
        // The whole batch is rejected if any row cannot be recalled, so no partial command list is
        // built.
        require(rows.isNotEmpty() && rows.size <= 50 &&
            rows.map { it.id }.distinct().size == rows.size && rows.all { it.canRecall }) {
            "所选消息包含不可撤回记录"
        }
        return JSONObject().put("commands", JSONArray(rows.map {
            it.mutation(operationId(it)).put("messageId", it.id)
        }))
    }

    // Accepts only non-negative whole numbers; fractional values are rejected.
    fun number(raw: JSONObject, key: String): Long {
        // A missing key or a non-number value, such as a numeric string, throws instead of
        // defaulting.
        val value = raw.opt(key) as? Number ?: error("服务器缺少有效编号：$key")
        val integer = value.toLong()
        // For example, 3.5 gives integer 3 and 3.0 ≠ 3.5, so it fails.
        require(integer >= 0 && value.toDouble() == integer.toDouble()) {
            "服务器编号格式错误：$key"
        }
        return integer
    }

    /**
     * True only for a boolean true; a missing object, a missing key or the string "true" all give
     * false.
     */
    fun flag(raw: JSONObject?, key: String): Boolean = raw?.opt(key) == true
}
