/*
 * Converts server JSON objects into MessageEntity and ConversationEntity values, reading blank,
 * missing or literal "null" strings as absent and non-positive ids as absent. Both parsers rely on
 * parseTime, which reads server timestamps as GMT+8 and returns 0 on any failure. Callers then use
 * takeIf > 0 to turn that 0 into null or a fallback. For messages, attachment metadata from
 * several places is merged into one JSON string by normalizeMeta. The only shared state is the
 * fixed time zone, so calls can happen in any order.
 */
package com.elvozo.app.chat.data

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * 统一的 JSON → Entity 解析。
 */
object ModelParse {

    private val TZ = TimeZone.getTimeZone("GMT+8")

    /** 把可能是 null/空串/literal "null" 的字符串当作 null 返回 */
    private fun JSONObject.optStr(key: String): String? {
        val v = optString(key, "")
        // When a key holds JSON null, optString returns the text "null", so that text is checked
        // here as well as whitespace-only values.
        return if (v.isNullOrBlank() || v == "null") null else v
    }

    /** "yyyy-MM-dd'T'HH:mm:ss" → ms（服务器时区 GMT+8）。失败返回 0。 */
    fun parseTime(s: String?): Long {
        if (s.isNullOrBlank()) return 0L
        return try {
            // A new formatter is built on each call because SimpleDateFormat keeps mutable state.
            // The pattern has no zone field, so TZ alone fixes the instant: local midnight maps to
            // 16:00 UTC on the day before.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TZ }
            // parse(String) does not need to consume the whole input, so trailing text after the
            // seconds is ignored.
            sdf.parse(s)?.time ?: 0L
        } catch (_: Exception) {
            0L
        }
    }

    /** 服务端消息 JSON → MessageEntity */
    fun message(json: JSONObject): MessageEntity? {
        val id = json.optLong("id", -1L)
        // Rows without a positive id are dropped, and the caller gets null.
        if (id <= 0) return null
        val convId = json.optLong("conversation_id", 0L)
        val senderId = json.optLong("sender_id", 0L)
        val senderName = json.optStr("sender_name")
        val msgType = json.optString("message_type", "text").ifBlank { "text" }
        val content = json.optString("content", "")
        val attachUrl = json.optStr("attachment_url")
        // When the server sends no client id, one is derived from the server id (id 42 gives
        // "srv-42"), so clientMsgId is never null.
        val clientMsgId = json.optStr("client_msg_id") ?: "srv-$id"
        val replyId = json.optLong("reply_to_message_id", 0L).takeIf { it > 0L }
        val replyPreview = json.optJSONObject("reply_preview")?.toString()
        // An unparseable created_at is replaced by the current device time rather than 0.
        val createdAt = parseTime(json.optString("created_at")).takeIf { it > 0L }
            ?: System.currentTimeMillis()
        val recalled = json.optBoolean("recalled", false)
        val recalledBy = json.optLong("recalled_by", 0L).takeIf { it > 0L }
        val recalledByName = json.optStr("recalled_by_name")
        // -1 marks an absent read_count, so it stays distinct from a real zero.
        val readCount = json.optInt("read_count", -1)
        val mentions = json.optJSONArray("mentions")?.toString()?.takeIf { it != "[]" }

        // Keys are copied into a fresh object, so the additions below never modify the caller's
        // json.
        val metaJson = JSONObject()
        val existing = json.optJSONObject("attachment_metadata")
        if (existing != null) {
            for (key in existing.keys()) {
                metaJson.put(key, existing.get(key))
            }
        }
        // 顶层的 checkin / solitaire 对象在元数据中缺失时补入
        for (key in listOf("checkin", "solitaire")) {
            // A key already in attachment_metadata takes precedence, and the top-level object only
            // fills a gap.
            if (!metaJson.has(key)) {
                json.optJSONObject(key)?.let { metaJson.put(key, it) }
            }
        }

        // Only these two types carry an id. The message type is spelled "check-in", while the
        // metadata key is "checkin".
        val powerMetaObj = when (msgType) {
            "solitaire" -> metaJson.optJSONObject("solitaire")
            "check-in" -> metaJson.optJSONObject("checkin")
            else -> null
        }
        val powerIdKey = if (msgType == "solitaire") "solitaire_id" else "checkin_id"
        // The specific key wins, and plain "id" is the fallback: {"id":7} gives 7, and a value of
        // 0 or below gives null. Check-in ids are also stored in solitaireId.
        val powerId = powerMetaObj
            ?.let { it.optLong(powerIdKey, it.optLong("id", 0L)).takeIf { v -> v > 0L } }

        // attachmentMetadata stays null only when there is no metadata and no top-level cover_url.
        val attachmentMetaStr = if (metaJson.length() > 0 || json.optStr("cover_url") != null) {
            normalizeMeta(metaJson, json.optStr("cover_url"))
        } else {
            null
        }
        return MessageEntity(
            serverId = id,
            clientMsgId = clientMsgId,
            conversationId = convId,
            senderId = senderId,
            senderName = senderName,
            messageType = msgType,
            content = content,
            attachmentUrl = attachUrl,
            attachmentMeta = attachmentMetaStr,
            replyToServerId = replyId,
            replyPreview = replyPreview,
            createdAt = createdAt,
            status = 1,
            recalled = recalled,
            recalledBy = recalledBy,
            recalledByName = recalledByName,
            readCount = readCount,
            mentionsJson = mentions,
            cardRefId = powerId,
        )
    }

    private fun normalizeMeta(meta: JSONObject, topCover: String?): String {
        val out = JSONObject()
        for (key in meta.keys()) {
            out.put(key, meta.get(key))
        }
        // A camelCase duration is mirrored under the snake_case key, and both keys are kept:
        // durationSeconds 12 also yields duration_seconds 12.
        if (!out.has("duration_seconds") && meta.has("durationSeconds")) {
            out.put("duration_seconds", meta.optInt("durationSeconds", 0))
        }
        // A top-level cover overrides any cover_url that was already in the metadata.
        if (topCover != null) out.put("cover_url", topCover)
        return out.toString()
    }

    /** 服务端会话 JSON → ConversationEntity */
    fun conversation(json: JSONObject): ConversationEntity? {
        val id = json.optLong("id", -1L)
        if (id <= 0) return null
        val type = json.optString("conversation_type", "group").ifBlank { "group" }
        val rawTitle = json.optString("title", "").trim()
        val otherUserName = json.optStr("other_user_name")?.trim() ?: ""
        // 私聊标题优先用对端用户名
        val title = if (type == "direct" && otherUserName.isNotEmpty()) otherUserName else rawTitle
        val lastMessageAt = parseTime(json.optString("last_message_at"))
        val updatedAt = parseTime(json.optString("updated_at"))
        val lastMessageType = json.optStr("last_message_type")
        val rawLastMessage = json.optStr("last_message")
        // System messages are blanked from the preview text, but their type is still stored.
        val lastMessage = if (lastMessageType == "system") null else rawLastMessage
        // An empty title falls back to an id label: group 5 becomes "群 5", and a direct chat uses
        // the other user's id.
        val resolvedTitle = title.ifEmpty {
            when (type) {
                "direct" -> "用户 ${json.optLong("other_user_id", 0L)}"
                else -> "群 $id"
            }
        }
        // sortKey takes the later of the two times, and an unparsed time counts as 0.
        // platformSupport can be true only for direct chats.
        return ConversationEntity(
            id = id,
            type = type,
            title = resolvedTitle,
            otherUserId = json.optLong("other_user_id", 0L).takeIf { it > 0L },
            announcement = json.optStr("announcement"),
            memberRole = json.optString("member_role", "member").ifBlank { "member" },
            memberCount = json.optInt("member_count", 0),
            mutedUntil = parseTime(json.optString("muted_until")).takeIf { it > 0L },
            muteAll = json.optBoolean("mute_all", false),
            lastReadMessageId = json.optLong("last_read_message_id", 0L),
            unreadCount = json.optInt("unread_count", 0),
            lastMessagePreview = lastMessage,
            lastMessageType = lastMessageType,
            lastMessageAt = lastMessageAt.takeIf { it > 0L },
            canManage = json.optBoolean("can_manage", false),
            updatedAt = updatedAt,
            sortKey = maxOf(lastMessageAt, updatedAt),
            pinned = json.optBoolean("pinned", false),
            notifyMode = json.optString("notify_mode", "").ifBlank { "all" },
            storeId = json.optLong("store_id", 0L).takeIf { it > 0L },
            customerUserId = json.optLong("customer_user_id", 0L).takeIf { it > 0L },
            otherUserName = otherUserName.ifEmpty { null },
            otherUserAvatarUrl = json.optStr("other_user_avatar_url"),
            avatarMembersJson = json.optJSONArray("avatar_members")?.toString(),
            publicChannelKey = if (json.optBoolean("is_public", false))
                json.optStr("public_channel_key") else null,
            platformSupport = type == "direct" && json.optBoolean("platform_support", false)
        )
    }
}
