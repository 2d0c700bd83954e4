/*
 * Turns server JSON for group check-ins into card, summary and detail models. Message cards are
 * read from a message's attachment metadata, and lists and details are read from API responses.
 * The private helpers text and long normalise missing, null or badly typed fields to defaults, so
 * callers can treat 0 as "no id".
 */
package com.elvozo.app.chat.ui

import org.json.JSONArray
import org.json.JSONObject

internal object NativeGroupCheckinData {
    /**
     * A positive cardRefId is returned as is. A null or 0 value falls through to parsing the
     * metadata, which may itself yield 0.
     */
    fun resolveMessageCardId(cardRefId: Long?, attachmentMeta: String?, fallbackContent: String): Long {
        if ((cardRefId ?: 0L) > 0L) return cardRefId ?: 0L
        return parseMessageCard(attachmentMeta, fallbackContent).id
    }

    fun parseMessageCard(attachmentMeta: String?, fallbackContent: String): NativeGroupCheckinCard {
        // Null or malformed metadata becomes an empty object, so this never throws. A missing
        // "checkin" object gives id 0 and default fields.
        val meta = runCatching { JSONObject(attachmentMeta ?: "{}") }.getOrElse { JSONObject() }
        val checkin = meta.optJSONObject("checkin") ?: JSONObject()
        // The id comes from checkin_id when it is positive, otherwise from id. The title falls
        // back to the message content with its fixed prefix removed, then to a default title.
        return NativeGroupCheckinCard(
            id = long(checkin, "checkin_id").takeIf { it > 0L } ?: long(checkin, "id"),
            title = text(checkin, "title", fallbackContent.removePrefix("发起群签到：").trim().ifBlank { "群签到" }),
            status = text(checkin, "status", "unknown"),
            checkedInCount = checkin.optInt("checked_in_count", 0).coerceAtLeast(0),
            signed = checkin.optBoolean("signed", false)
        )
    }

    fun parseList(json: JSONObject): List<NativeGroupCheckinSummary> {
        // Accepts a response either wrapped in "data" or bare.
        val data = json.optJSONObject("data") ?: json
        val array = data.optJSONArray("checkins") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = long(item, "id")
                // Entries that are not objects, or that lack a positive id, are skipped silently.
                if (id <= 0L) continue
                // canManage reads the snake_case key first and uses the camelCase key as its
                // fallback.
                add(NativeGroupCheckinSummary(
                    id = id,
                    title = text(item, "title", "群签到"),
                    status = text(item, "status", "unknown"),
                    createdAt = text(item, "created_at"),
                    creatorName = text(item, "creator_name", "发起人"),
                    checkedInCount = item.optInt("checked_in_count", 0).coerceAtLeast(0),
                    signed = item.optBoolean("signed", false),
                    canManage = item.optBoolean("can_manage", item.optBoolean("canManage", false))
                ))
            }
        }
    }

    fun parseDetail(json: JSONObject): NativeGroupCheckinDetail {
        // The root is data.checkin, then data, then the whole json.
        val root = (json.optJSONObject("data") ?: json).optJSONObject("checkin") ?: (json.optJSONObject("data") ?: json)
        val id = long(root, "id")
        // Unlike the other parsers, this one throws IllegalArgumentException when the id is
        // missing or not positive.
        require(id > 0L) { "签到详情缺少 id" }
        val recordsArray = root.optJSONArray("records") ?: JSONArray()
        val records = buildList {
            for (index in 0 until recordsArray.length()) {
                val item = recordsArray.optJSONObject(index) ?: continue
                val userId = long(item, "user_id")
                // Records without a positive user_id are dropped. A blank display name becomes a
                // fixed prefix plus the id, for example user_id 42 gives a name ending in 42.
                if (userId <= 0L) continue
                add(NativeGroupCheckinRecord(userId, text(item, "display_name", "成员$userId"), text(item, "checked_in_at")))
            }
        }
        return NativeGroupCheckinDetail(
            id = id,
            conversationId = long(root, "conversation_id"),
            title = text(root, "title", "群签到"),
            status = text(root, "status", "unknown"),
            createdAt = text(root, "created_at"),
            creatorName = text(root, "creator_name", "发起人"),
            records = records,
            signed = root.optBoolean("signed", false),
            canManage = root.optBoolean("can_manage", root.optBoolean("canManage", false))
        )
    }

    private fun text(row: JSONObject, key: String, fallback: String = ""): String {
        // optString renders JSON null as "null", so that exact string counts as absent.
        // Whitespace-only values also become the fallback.
        return row.optString(key, fallback).takeIf { it != "null" }.orEmpty().trim().ifBlank { fallback }
    }

    /**
     * Numbers are truncated, so 3.9 becomes 3. Numeric strings are parsed, and anything else,
     * including "abc", becomes 0.
     */
    private fun long(row: JSONObject, key: String): Long {
        return when (val value = row.opt(key)) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }
    }
}
