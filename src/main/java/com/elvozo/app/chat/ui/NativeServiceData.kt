/*
 * Turns JSON rows from the service endpoints into typed models for duty staffing, ticket handoffs,
 * referral links, service responsibility, group bot settings and human-help requests, and builds
 * request bodies for handoff and bot updates. Small readers (text, flag, integer, id, version)
 * throw IllegalArgumentException on any missing or wrongly typed field. The builders are made from
 * these readers, so one bad field aborts the whole parse instead of giving a partial model. The
 * ordered maps pair wire codes with display labels and also serve as allow-lists. No other state
 * is held, so calls need no particular order.
 */
package com.elvozo.app.chat.ui

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object NativeServiceData {
    /**
     * Keys are the only duty states person accepts. Insertion order is kept, so anything iterating
     * it sees them in this order.
     */
    val states: LinkedHashMap<String, String> = linkedMapOf(
        "on_duty" to "在岗",
        "break" to "暂时休息",
        "off_duty" to "下班",
        "holiday" to "休假",
        "stopped" to "停用接待",
    )
    /**
     * Keys are the allowed handlingState codes: handoff demands one only when status is
     * pending_confirmation, while handoffBody always demands one.
     */
    val handling: LinkedHashMap<String, String> = linkedMapOf(
        "not_started" to "尚未处理",
        "issued_awaiting_proof" to "已出票，待发送凭证",
        "needs_verification" to "进度不明确，接手后先核对",
    )
    /**
     * link accepts a referral only for an audience listed here.
     */
    val audiences: LinkedHashMap<String, String> = linkedMapOf(
        "store_owner" to "推广给店主",
        "customer" to "推广给客户",
        "promoter" to "推广给推广人员",
    )
    /**
     * Code-to-label pairs for group categories, kept in insertion order.
     */
    val categories: LinkedHashMap<String, String> = linkedMapOf(
        "customer" to "客户群",
        "peer" to "同行群",
        "resource" to "资源群",
    )

    /**
     * A null, missing or differently typed value all fall to the throw, so callers see a single
     * error kind.
     */
    fun objectValue(raw: Any?): JSONObject = raw as? JSONObject ?: throw IllegalArgumentException("服务接口响应格式错误")
    fun arrayValue(raw: Any?): JSONArray = raw as? JSONArray ?: throw IllegalArgumentException("服务列表响应格式错误")
    /**
     * optJSONObject yields null for a non-object entry, so one bad element fails the whole list.
     */
    fun objects(rows: JSONArray): List<JSONObject> = (0 until rows.length()).map { index ->
        rows.optJSONObject(index) ?: throw IllegalArgumentException("服务列表项格式错误")
    }

    /**
     * Only a JSON string passes: a number is not turned into text, and JSON null is not a String,
     * so it throws too.
     */
    fun text(row: JSONObject, key: String): String = row.opt(key) as? String ?: throw IllegalArgumentException("$key 格式错误")
    /**
     * Absent or explicit null gives null, but a present non-string value still throws through
     * text.
     */
    fun optionalText(row: JSONObject, key: String): String? =
        if (!row.has(key) || row.isNull(key)) null else text(row, key)
    /**
     * Only a real Boolean passes; the string "true" throws.
     */
    fun flag(row: JSONObject, key: String): Boolean = row.opt(key) as? Boolean ?: throw IllegalArgumentException("$key 格式错误")
    /**
     * The Number is printed and reparsed, so 42 passes but 42.0 prints as "42.0" and throws.
     */
    fun integer(row: JSONObject, key: String): Long =
        (row.opt(key) as? Number)?.toString()?.toLongOrNull() ?: throw IllegalArgumentException("$key 格式错误")

    /**
     * Ids must be strictly positive, so 0 throws like a wrong type does.
     */
    fun id(row: JSONObject, key: String): Long {
        val value = integer(row, key)
        if (value <= 0L) throw IllegalArgumentException("$key 格式错误")
        return value
    }

    fun optionalId(row: JSONObject, key: String): Long? = if (!row.has(key) || row.isNull(key)) null else id(row, key)
    /**
     * Unlike id, zero is a valid version; only negatives throw.
     */
    fun version(row: JSONObject, key: String = "version"): Long = integer(row, key).also {
        if (it < 0L) throw IllegalArgumentException("版本格式错误")
    }

    /**
     * The payload must belong to the caller's store, and userIds must be unique: two people with
     * userId 7 throw even if every other field differs.
     */
    fun workforce(row: JSONObject, storeId: Long): NativeWorkforce {
        if (id(row, "storeId") != storeId) throw IllegalArgumentException("值班资料与当前门店不一致")
        val people = objects(arrayValue(row.opt("people"))).map(::person)
        if (people.map { it.userId }.distinct().size != people.size) throw IllegalArgumentException("值班列表重复")
        val handoffs = objects(arrayValue(row.opt("handoffs"))).map {
            NativePendingHandoff(
                id(it, "ticketId"),
                optionalId(it, "assignedTo"),
                text(it, "status"),
                handoff(objectValue(it.opt("handoff"))),
            )
        }
        // This call only checks that permissionCatalog is an array; nothing from it goes into the
        // result.
        arrayValue(row.opt("permissionCatalog"))
        // canSetOwnDuty is true only when capabilities is an object holding the Boolean true;
        // absent or other values give false, not an error.
        return NativeWorkforce(
            storeId,
            people,
            handoffs,
            row.optJSONObject("capabilities")?.opt("canSetOwnDuty") == true,
        )
    }

    fun person(row: JSONObject): NativeWorkforcePerson {
        val state = text(row, "state")
        if (!states.containsKey(state)) throw IllegalArgumentException("值班状态格式错误")
        return NativeWorkforcePerson(
            id(row, "userId"),
            text(row, "displayName"),
            text(row, "role"),
            state,
            text(row, "stateSource"),
            optionalText(row, "declaredAt"),
            flag(row, "availableForNewReception"),
            text(row, "autoReply"),
        )
    }

    fun handoff(row: JSONObject): NativeTicketHandoff {
        val status = text(row, "status")
        if (status !in setOf("none", "pending_confirmation")) throw IllegalArgumentException("交接状态格式错误")
        val target = optionalId(row, "targetUserId")
        val from = optionalId(row, "fromUserId")
        // A pending handoff needs both ends; for status none, either id may be absent.
        if (status == "pending_confirmation" && (target == null || from == null)) {
            throw IllegalArgumentException("交接负责人未确认")
        }
        // orEmpty turns a missing state into "", which the next check rejects for pending
        // handoffs, while none accepts any text.
        val state = optionalText(row, "handlingState").orEmpty()
        if (status == "pending_confirmation" && state !in handling) {
            throw IllegalArgumentException("交接进度未确认")
        }
        return NativeTicketHandoff(
            status,
            target,
            from,
            version(row),
            optionalText(row, "note").orEmpty(),
            state,
            flag(row, "canAccept"),
            flag(row, "verificationRequired"),
        )
    }

    @Throws(JSONException::class)
    fun handoffBody(target: Long, ticketVersion: Long, note: String, handlingState: String): JSONObject {
        // Version 0 is allowed but target must be positive; note length counts UTF-16 chars, so
        // 500 is the inclusive maximum.
        if (target <= 0L || ticketVersion < 0L || note.length > 500 || handlingState !in handling) {
            throw IllegalArgumentException("请核对接收人和交接说明")
        }
        return JSONObject().put("targetUserId", target).put("version", ticketVersion)
            .put("note", note).put("handlingState", handlingState)
    }

    fun link(row: JSONObject, audience: String): NativeReferralLink {
        // The row must echo the requested audience and be marked valid; a mismatch is reported the
        // same way as an expired link.
        if (audience !in audiences || text(row, "audience") != audience || !flag(row, "valid")) {
            throw IllegalArgumentException("推广链接未确认或已失效")
        }
        val token = text(row, "token")
        // Tokens are 16 to 160 letters, digits, underscores or hyphens, so they need no escaping
        // in the path compared next.
        if (!Regex("[A-Za-z0-9_-]{16,160}").matches(token)) throw IllegalArgumentException("推广身份格式错误")
        val path = text(row, "registrationPath")
        // Exact string equality: any other host form, extra parameters or different encoding
        // throws.
        if (path != "/business.html?referralToken=$token") throw IllegalArgumentException("推广注册地址未确认")
        val kind = text(row, "serviceKind")
        if (kind !in setOf("store", "platform")) throw IllegalArgumentException("Failed requirement.")
        val storeId = optionalId(row, "serviceStoreId")
        val qualified = flag(row, "qualifiedService")
        // A store service needs both the qualified flag and a store id; platform accepts either
        // missing.
        if (kind == "store" && (!qualified || storeId == null)) throw IllegalArgumentException("门店客服资格未确认")
        return NativeReferralLink(token, audience, path, kind, text(row, "serviceName"), storeId, qualified)
    }

    /**
     * Only the current kind is restricted to store or platform; originalSource kind and status are
     * taken as any string.
     */
    fun responsibility(row: JSONObject): NativeServiceResponsibility {
        val source = objectValue(row.opt("originalSource"))
        val current = objectValue(row.opt("currentResponsibility"))
        val kind = text(current, "kind")
        if (kind !in setOf("store", "platform")) throw IllegalArgumentException("当前服务身份未确认")
        val storeId = optionalId(current, "storeId")
        if (kind == "store" && storeId == null) throw IllegalArgumentException("Failed requirement.")
        val status = text(current, "status")
        val conversationId = optionalId(current, "conversationId")
        return NativeServiceResponsibility(
            text(source, "kind"),
            optionalId(source, "storeId"),
            kind,
            text(current, "serviceName"),
            optionalText(current, "userName"),
            storeId,
            conversationId,
            status,
            optionalId(row, "currentResponderUserId"),
            optionalText(row, "configurationIssue"),
        )
    }

    fun botSettings(row: JSONObject, cid: Long): NativeBotSettings {
        // The response must be for this conversation and must report the platform floor as
        // enforced, or nothing is parsed.
        if (id(row, "conversation_id") != cid || !flag(row, "platform_floor_enforced")) {
            throw IllegalArgumentException("群机器人底线或身份未确认")
        }
        val blocked = arrayValue(row.opt("blocked_keywords"))
        val answers = objects(arrayValue(row.opt("answers")))
        val enabled = flag(row, "enabled")
        val internal = flag(row, "allow_internal_ids")
        return NativeBotSettings(
            enabled,
            internal,
            (0 until blocked.length()).map { blocked.opt(it) as? String ?: throw IllegalArgumentException("Required value was null.") },
            answers.map { text(it, "keyword") to text(it, "answer") },
            flag(row, "human_pause_active"),
        )
    }

    fun botPatch(enabled: Boolean, internal: Boolean, keywords: String, answers: String): JSONObject {
        // Lines are trimmed, blanks dropped and duplicates removed before the limits, so 101 lines
        // with one repeat still pass at 100.
        val blockedKeywords = keywords.lines().map(String::trim).filter(String::isNotEmpty).distinct()
        if (blockedKeywords.size > 100 || blockedKeywords.any { it.length !in 2..40 }) {
            throw IllegalArgumentException("关键词每行一条，2至40字，最多100条")
        }
        val answerRows = answers.lines().filter(String::isNotBlank).map { line ->
            val index = line.indexOf('=')
            // index -1 (no '=') and 0 (leading '=') both throw; splitting at the first '=' turns
            // "price=10=20" into keyword "price" and answer "10=20".
            if (index <= 0) throw IllegalArgumentException("问答每行填写“关键词=答案”")
            val keyword = line.substring(0, index).trim()
            val answer = line.substring(index + 1).trim()
            if (keyword.length !in 2..40 || answer.length !in 1..1000) {
                throw IllegalArgumentException("问答关键词2至40字，答案1至1000字")
            }
            JSONObject().put("keyword", keyword).put("answer", answer)
        }
        // The count is checked after every line has parsed, so a format error on any line is
        // reported before a too-many error.
        if (answerRows.size > 50) throw IllegalArgumentException("知识问答最多50条")
        return JSONObject().put("enabled", enabled).put("allow_internal_ids", internal)
            .put("blocked_keywords", JSONArray(blockedKeywords)).put("answers", JSONArray(answerRows))
    }

    fun humanRequests(row: JSONObject, cid: Long): List<NativeHumanRequest> {
        // pending_count is only checked to be non-negative; it is not compared with the number of
        // items.
        if (id(row, "conversation_id") != cid || integer(row, "pending_count") < 0L) {
            throw IllegalArgumentException("人工待办与当前群不一致")
        }
        return objects(arrayValue(row.opt("items"))).map { item ->
            val status = text(item, "status")
            // Status must be open or resolved, while category is taken as any string.
            if (status !in setOf("open", "resolved")) throw IllegalArgumentException("Failed requirement.")
            NativeHumanRequest(
                id(item, "id"),
                id(item, "source_message_id"),
                id(item, "requester_user_id"),
                text(item, "category"),
                status,
                optionalText(item, "resolution_note").orEmpty(),
            )
        }
    }
}
