/*
 * SERVER REPLACEMENT: the chat area, as the app's ChatApi and ChatSocketManager call it: operating
 * identities, conversations (direct and group, per-member pin / notify mode / read position),
 * messages (send with client_msg_id replay, page, sync after a cursor, one message, read receipts,
 * recall within two minutes, batch recall, forward, merge-forward, message capabilities), ticketed
 * uploads (ticket, parts, complete, attachment download) and the WebSocket /ws/chat: `ready` on
 * connect, `heartbeat` after presence.observe, and `message`, `read`, `message-recalled`,
 * `typing` frames pushed to the members of a conversation.
 */
package com.elvozo.server

import java.time.Instant
import java.time.ZoneOffset
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

private const val API = "/api/business"
private const val RECALL_WINDOW_MS = 2 * 60 * 1000L

class ChatConversation(val id: Long, val type: String, var title: String, val createdAt: Long) {
    val members: MutableSet<Long> = LinkedHashSet()
    var updatedAt: Long = createdAt
    var storeId: Long? = null
    var customerUserId: Long? = null
    var announcement: String? = null
    val pinned: MutableSet<Long> = HashSet()
    val notifyMode: MutableMap<Long, String> = HashMap()
    val lastRead: MutableMap<Long, Long> = HashMap()
    /** Each member's own bubble colours (appearance_colors: mine, incoming as #RRGGBB). */
    val appearance: MutableMap<Long, JSONObject> = HashMap()
}

class ChatMessage(
    val id: Long,
    val conversationId: Long,
    val senderId: Long,
    val type: String,
    val content: String,
    val clientMsgId: String,
    val replyTo: Long?,
    val createdAt: Long,
) {
    var version: Long = 1
    var recalledBy: Long? = null
    var attachmentId: Long? = null
    val metadata: JSONObject = JSONObject()
}

class ChatUpload(val id: String, val conversationId: Long, val ownerId: Long, val name: String, val mime: String, val size: Long) {
    var media: ByteArray? = null
    var cover: ByteArray? = null
}

/**
 * A store service ticket in a store conversation, received by one of the store's staff; handoff holds status,
 * targetUserId, fromUserId, note, handlingState, verificationRequired, version.
 */
class ServiceTicket(val id: Long, val conversationId: Long, val storeId: Long, val customerId: Long, val summary: String, val kind: String = "general") {
    var status = "pending_acceptance"
    /** normal or urgent */
    var priority = "normal"
    var version = 1L
    var assignedTo: Long? = null
    var receptionMessageId: Long? = null
    /** operationId → reply message id, so a repeated receive replays instead of sending twice. */
    val operations = HashMap<String, Long>()
    var handoff = JSONObject().put("status", "none").put("version", 0).put("verificationRequired", false)
    var sourceMessageId: Long? = null
}

/** One account's (or operated identity's) custom emoji library: content by hash, in order. */
class EmojiLibrary {
    var revision = 1L
    val items = LinkedHashMap<String, ByteArray>()
}

/** A group check-in (群签到): its card message and who signed when. */
class Checkin(val id: Long, val conversationId: Long, val creatorId: Long, val title: String, val createdAt: Long) {
    var status = "open"
    var messageId = 0L
    val records = LinkedHashMap<Long, Long>()
}

/** A highlighted (置顶) message of a conversation. */
class Highlight(val id: Long, val conversationId: Long, val messageId: Long, val byUserId: Long, val at: Long)

class ChatState {
    /** Favourite id → (user id, message id). */
    val favorites = LinkedHashMap<Long, Pair<Long, Long>>()
    /** Export id → (conversation id, requester id, the history as text). */
    val exports = HashMap<Long, Triple<Long, Long, String>>()
    val checkins = LinkedHashMap<Long, Checkin>()
    val highlights = ArrayList<Highlight>()
    /** "accountId:identityId" → the custom emoji library of that identity. */
    val emojiLibraries = HashMap<String, EmojiLibrary>()
    val tickets = LinkedHashMap<Long, ServiceTicket>()
    val conversations = LinkedHashMap<Long, ChatConversation>()
    val messages = ArrayList<ChatMessage>()
    val uploads = HashMap<String, ChatUpload>()
    /** Attachment id → (mime, bytes, cover bytes). */
    val attachments = HashMap<Long, Triple<String, ByteArray, ByteArray?>>()
}

val ServerState.chat: ChatState get() = part { ChatState() }

/** A group conversation with [memberIds] (tests make groups this way; the app only joins them). */
fun ServerState.createGroup(title: String, memberIds: Collection<Long>): ChatConversation = synchronized(this) {
    ChatConversation(newId("conversation"), "group", title, now()).also {
        it.members += memberIds
        chat.conversations[it.id] = it
    }
}

fun ElvozoServer.installChatRoutes() {
    route("GET", "$API/operating-identities") { call ->
        val me = call.requireUser()
        val identities = state.users.values.filter { me.id in it.operators }
        call.ok(JSONObject().put("enabled", identities.isNotEmpty()).put("identities", call.array(identities.map {
            JSONObject().put("id", it.id).put("displayName", it.displayName).put("avatarUrl", it.avatarUrl ?: JSONObject.NULL)
        })))
    }

    route("GET", "$API/conversations") { call ->
        val me = call.actor()
        call.ok(JSONObject().put("conversations", call.array(state.chat.conversations.values.filter { me.id in it.members }
            .sortedByDescending { it.updatedAt }.map { conversationJson(it, me.id) })))
    }

    route("POST", "$API/direct-conversations") { call ->
        val me = call.actor()
        val peer = state.user(call.body.optLong("userId"))?.takeIf { it.status != "deleted" && it.id != me.id }
            ?: fail(404, "NOT_FOUND", "用户不存在")
        val existing = state.chat.conversations.values.firstOrNull { it.type == "direct" && it.members == setOf(me.id, peer.id) }
        val conv = existing ?: ChatConversation(state.newId("conversation"), "direct", "", state.now()).also {
            it.members += listOf(me.id, peer.id)
            state.chat.conversations[it.id] = it
        }
        call.ok(conversationJson(conv, me.id))
    }

    route("GET", "$API/conversations/{cid}") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        call.ok(state.groupDetail(conv, me.id, conversationJson(conv, me.id).put("members", call.array(conv.members.mapNotNull { state.user(it) }.map {
            JSONObject().put("user_id", it.id).put("display_name", it.displayName)
        })).put("appearance_colors", conv.appearance[me.id] ?: JSONObject())))
    }

    route("PATCH", "$API/conversations/{cid}/me") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        if (call.body.has("pinned")) if (call.body.getBoolean("pinned")) conv.pinned += me.id else conv.pinned -= me.id
        call.body.optString("notify_mode").takeIf { it.isNotEmpty() }?.let {
            if (it !in setOf("all", "mentions", "none")) fail(422, "VALIDATION_ERROR", "提醒方式无效")
            conv.notifyMode[me.id] = it
        }
        if (call.body.has("nickname")) state.setGroupNickname(conv, me.id, call.body.getString("nickname"))
        call.body.optJSONObject("appearance_colors")?.let { colors ->
            if (colors.keys().asSequence().any { !colors.optString(it).matches(Regex("#[0-9a-fA-F]{6}")) }) fail(422, "VALIDATION_ERROR", "颜色格式无效")
            conv.appearance[me.id] = colors
        }
        call.ok(conversationJson(conv, me.id))
    }

    route("GET", "$API/conversations/{cid}/messages") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        val limit = (call.query("limit")?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val before = call.query("beforeId")?.toLongOrNull()?.takeIf { it > 0 } ?: Long.MAX_VALUE
        val older = state.chat.messages.filter { it.conversationId == conv.id && it.id < before }
        val page = older.takeLast(limit)
        call.ok(JSONObject().put("messages", call.array(page.map { messageJson(it) })).put("has_more", older.size > page.size))
    }

    route("POST", "$API/conversations/{cid}/messages") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        // A shared card (share_url) is a text message whose platform_share metadata the server derives from the link.
        val share = call.body.optString("share_url").takeIf { it.isNotEmpty() }?.let { platformShare(it) ?: fail(422, "VALIDATION_ERROR", "分享链接无效") }
        val content = share?.getString("path") ?: call.body.optString("content")
        val type = call.body.optString("message_type", "text")
        val clientMsgId = call.body.optString("client_msg_id")
        if (clientMsgId.isBlank()) fail(422, "VALIDATION_ERROR", "缺少客户端消息编号")
        if (type == "text" && content.isBlank()) fail(422, "VALIDATION_ERROR", "消息内容不能为空")
        // A repeated client_msg_id is the same send: the stored message comes back unchanged.
        state.chat.messages.firstOrNull { it.senderId == me.id && it.clientMsgId == clientMsgId }?.let { return@route call.ok(messageJson(it)) }
        val replyTo = call.body.optLong("reply_to_message_id").takeIf { it > 0 }
        val message = ChatMessage(state.newId("message"), conv.id, me.id, type, content, clientMsgId, replyTo, state.now())
        share?.let { message.metadata.put("platform_share", it) }
        call.ok(post(conv, message))
    }

    route("GET", "$API/messages/sync") { call ->
        val me = call.actor()
        val after = call.query("after")?.toLongOrNull() ?: 0L
        val limit = (call.query("limit")?.toIntOrNull() ?: 200).coerceIn(1, 500)
        val mine = state.chat.conversations.values.filter { me.id in it.members }.map { it.id }.toSet()
        val newer = state.chat.messages.filter { it.id > after && it.conversationId in mine }
        val page = newer.take(limit)
        call.ok(JSONObject().put("messages", call.array(page.map { messageJson(it) })).put("has_more", newer.size > page.size))
    }

    route("GET", "$API/messages/{mid}") { call ->
        val me = call.actor()
        call.ok(messageJson(call.message(me.id)))
    }

    route("POST", "$API/conversations/{cid}/read") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        val last = call.body.optLong("last_read_message_id")
        if (last > (conv.lastRead[me.id] ?: 0L)) conv.lastRead[me.id] = last
        val frame = JSONObject().put("type", "read").put("conversation_id", conv.id).put("user_id", me.id)
            .put("last_read_message_id", conv.lastRead[me.id] ?: 0L)
        conv.members.filter { it != me.id }.forEach { push(it, frame) }
        call.ok(JSONObject().put("last_read_message_id", conv.lastRead[me.id] ?: 0L))
    }

    route("GET", "$API/conversations/{cid}/message-capabilities") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        val ids = call.query("ids").orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }
        val now = state.now()
        val items = ids.map { id ->
            val m = state.chat.messages.firstOrNull { it.id == id && it.conversationId == conv.id } ?: fail(404, "NOT_FOUND", "消息不存在")
            val recallable = m.senderId == me.id && m.recalledBy == null && now - m.createdAt <= RECALL_WINDOW_MS
            JSONObject().put("id", m.id).put("version", m.version).put("serverNowMs", now)
                .put("capabilities", JSONObject().put("canRecall", recallable).put("canDelete", true).put("canEdit", false)
                    .put("canForward", m.recalledBy == null).put("canReviewOriginal", m.attachmentId != null))
                .put("recallDeadlineAt", Instant.ofEpochMilli(m.createdAt + RECALL_WINDOW_MS).atOffset(ZoneOffset.ofHours(8)).toString())
                .put("recalled", m.recalledBy != null)
        }
        call.ok(JSONObject().put("conversationId", conv.id).put("serverNowMs", now)
            .put("capabilities", JSONObject().put("canClearLocal", true)).put("items", call.array(items)))
    }

    route("POST", "$API/messages/{mid}/recall") { call ->
        val me = call.actor()
        val m = call.message(me.id)
        recall(m, me.id, call.body.optLong("version"))
        call.ok(messageJson(m))
    }

    route("POST", "$API/conversations/{cid}/messages/batch-recall") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        val commands = call.body.optJSONArray("commands") ?: fail(422, "VALIDATION_ERROR", "缺少撤回指令")
        val results = (0 until commands.length()).map { i ->
            val command = commands.getJSONObject(i)
            val id = command.optLong("messageId")
            val result = JSONObject().put("messageId", id)
            try {
                val m = state.chat.messages.firstOrNull { it.id == id && it.conversationId == conv.id } ?: fail(404, "NOT_FOUND", "消息不存在")
                recall(m, me.id, command.optLong("version"))
                result.put("ok", true)
            } catch (e: ApiError) {
                result.put("ok", false).put("error", JSONObject().put("code", e.code).put("message", e.message))
            }
        }
        call.ok(JSONObject().put("results", call.array(results)))
    }

    route("POST", "$API/messages/{mid}/forward") { call ->
        val me = call.actor()
        val source = call.message(me.id)
        val targets = call.body.optJSONArray("target_conversation_ids") ?: JSONArray()
        val sent = (0 until targets.length()).map { i ->
            val conv = state.chat.conversations[targets.getLong(i)]?.takeIf { me.id in it.members } ?: fail(404, "NOT_FOUND", "会话不存在")
            val copy = ChatMessage(state.newId("message"), conv.id, me.id, source.type, source.content, "fwd-${state.randomHex(8)}", null, state.now())
            copy.attachmentId = source.attachmentId
            source.metadata.keys().forEach { copy.metadata.put(it, source.metadata.get(it)) }
            post(conv, copy)
        }
        call.ok(JSONObject().put("messages", call.array(sent)))
    }

    route("POST", "$API/messages/merge-forward") { call ->
        val me = call.actor()
        val ids = call.body.optJSONArray("message_ids") ?: fail(422, "VALIDATION_ERROR", "缺少消息")
        val sources = (0 until ids.length()).map { i ->
            state.chat.messages.firstOrNull { it.id == ids.getLong(i) && me.id in (state.chat.conversations[it.conversationId]?.members ?: emptySet<Long>()) }
                ?: fail(404, "NOT_FOUND", "消息不存在")
        }
        val items = call.array(sources.map { JSONObject().put("sender_name", state.user(it.senderId)?.displayName).put("snippet", it.content.take(40)) })
        val targets = call.body.optJSONArray("target_conversation_ids") ?: JSONArray()
        val sent = (0 until targets.length()).map { i ->
            val conv = state.chat.conversations[targets.getLong(i)]?.takeIf { me.id in it.members } ?: fail(404, "NOT_FOUND", "会话不存在")
            val merged = ChatMessage(state.newId("message"), conv.id, me.id, "merged", "[聊天记录]", "merge-${state.randomHex(8)}", null, state.now())
            merged.metadata.put("items", items).put("count", sources.size)
            post(conv, merged)
        }
        call.ok(JSONObject().put("messages", call.array(sent)))
    }

    route("POST", "$API/conversations/{cid}/upload-tickets") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        val size = call.body.optLong("size")
        if (size <= 0 || size > 100L * 1024 * 1024) fail(413, "PAYLOAD_TOO_LARGE", "所选文件过大，请重新选择")
        val upload = ChatUpload(state.randomHex(), conv.id, me.id, call.body.optString("name"), call.body.optString("mime"), size)
        state.chat.uploads[upload.id] = upload
        call.ok(JSONObject().put("uploadId", upload.id).put("createUrl", "$API/uploads/${upload.id}/media")
            .put("coverCreateUrl", "$API/uploads/${upload.id}/cover"))
    }

    route("POST", "$API/uploads/{uploadId}/{part}") { call ->
        val me = call.actor()
        val upload = state.chat.uploads[call.param("uploadId")]?.takeIf { it.ownerId == me.id } ?: fail(404, "NOT_FOUND", "上传不存在")
        val bytes = call.bodyBytes
        when (call.param("part")) {
            "media" -> {
                if (bytes.size.toLong() != upload.size) fail(422, "SIZE_MISMATCH", "上传内容与登记大小不一致")
                upload.media = bytes
            }
            "cover" -> upload.cover = bytes
            else -> fail(404, "NOT_FOUND", "上传部分不存在")
        }
        call.ok(JSONObject().put("uploadId", upload.id).put("complete", call.header("Upload-Complete") == "?1"))
    }

    route("POST", "$API/conversations/{cid}/uploads/{uploadId}/complete") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        val upload = state.chat.uploads[call.param("uploadId")]?.takeIf { it.ownerId == me.id && it.conversationId == conv.id }
            ?: fail(404, "NOT_FOUND", "上传不存在")
        val media = upload.media ?: fail(409, "UPLOAD_INCOMPLETE", "附件尚未上传完成")
        val clientMsgId = call.body.optString("client_msg_id").ifBlank { "upload-${upload.id}" }
        state.chat.messages.firstOrNull { it.senderId == me.id && it.clientMsgId == clientMsgId }?.let { return@route call.ok(messageJson(it)) }
        val type = when {
            upload.mime.startsWith("image/") -> "image"
            upload.mime.startsWith("video/") -> "video"
            upload.mime.startsWith("audio/") -> "audio"
            else -> "file"
        }
        val attachment = state.newId("attachment")
        state.chat.attachments[attachment] = Triple(upload.mime, media, upload.cover)
        val m = ChatMessage(state.newId("message"), conv.id, me.id, type, call.body.optString("caption"), clientMsgId,
            call.body.optLong("reply_to_message_id").takeIf { it > 0 }, state.now())
        m.attachmentId = attachment
        m.metadata.put("mime", upload.mime).put("size", media.size).put("originalName", upload.name)
        listOf("width", "height", "duration_seconds").forEach { key -> call.body.optInt(key).takeIf { it > 0 }?.let { m.metadata.put(key, it) } }
        state.chat.uploads.remove(upload.id)
        call.ok(post(conv, m))
    }

    route("GET", "$API/messages/{mid}/attachment") { call ->
        val me = call.actor()
        val m = call.message(me.id)
        val (mime, bytes, cover) = state.chat.attachments[m.attachmentId] ?: fail(404, "NOT_FOUND", "附件不存在")
        if (call.query("variant") == "cover") call.bytes(cover ?: fail(404, "NOT_FOUND", "封面不存在"), "image/jpeg")
        else call.bytes(bytes, mime)
    }

    webSocket("/ws/chat") { call ->
        val me = call.actor()
        object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(JSONObject().put("type", "ready").put("userId", me.id).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (frame.optString("type")) {
                    "presence.observe" -> webSocket.send(JSONObject().put("type", "heartbeat").put("at", state.now()).toString())
                    "chat.typing" -> state.chat.conversations[frame.optLong("conversation_id")]?.takeIf { me.id in it.members }?.let { conv ->
                        val typing = JSONObject().put("type", "typing").put("conversation_id", conv.id).put("user_id", me.id)
                        conv.members.filter { it != me.id }.forEach { push(it, typing) }
                    }
                }
            }
        }
    }

    installReceptionRoutes()
    installCustomEmojiRoutes()
    installCheckinRoutes()
    installHighlightRoutes()
    installExportRoutes()
    installFavoriteRoutes()

    // Messages of a conversation whose text holds every word of q, newest first, paged by id.
    route("GET", "$API/conversations/{cid}/messages/search") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        val words = call.query("q").orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) fail(400, "BAD_REQUEST", "请输入关键词")
        val limit = (call.query("limit")?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val before = call.query("beforeId")?.toLongOrNull() ?: Long.MAX_VALUE
        val hits = state.chat.messages.filter { m ->
            m.conversationId == conv.id && m.id < before && m.recalledBy == null && words.all { m.content.contains(it, ignoreCase = true) }
        }.sortedByDescending { it.id }
        call.ok(JSONObject().put("messages", JSONArray(hits.take(limit).map { messageJson(it) })).put("has_more", hits.size > limit))
    }

    // Who of the other members has read a message (their read mark is at or past it) and who not.
    route("GET", "$API/conversations/{cid}/messages/{mid}/readers") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        val m = call.message(me.id).takeIf { it.conversationId == conv.id } ?: fail(404, "NOT_FOUND", "消息不存在")
        val others = conv.members.filter { it != m.senderId }.mapNotNull { state.user(it) }
        fun row(u: User) = JSONObject().put("user_id", u.id).put("display_name", u.displayName)
        val (read, unread) = others.partition { (conv.lastRead[it.id] ?: 0L) >= m.id }
        call.ok(JSONObject().put("readers", JSONArray(read.map { row(it).put("read_at", JSONObject.NULL) }))
            .put("unread", JSONArray(unread.map(::row))))
    }

    // 接龙: a group card message whose entries the members add.
    route("POST", "$API/conversations/{cid}/solitaires") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        val title = call.body.optString("title").trim()
        if (conv.type != "group") fail(400, "BAD_REQUEST", "接龙只能在群聊发起")
        if (title.isEmpty() || title.length > 60) fail(400, "BAD_REQUEST", "请填写接龙主题")
        val m = ChatMessage(state.newId("message"), conv.id, me.id, "solitaire", title, "solitaire-${state.newId("solitaire")}", null, state.now())
        m.metadata.put("solitaire", JSONObject().put("solitaire_id", m.id).put("title", title)
            .put("content_format", call.body.optString("content_format")).put("items", JSONArray())
            .put("joined_count", 0).put("status", "open"))
        call.ok(JSONObject().put("message", post(conv, m)))
    }
    installSolitaireRoutes()

    // 语音转文字: there is no speech engine here (as for the AI's recordings): the transcript is the
    // recording's bytes read as UTF-8 text, empty when they are not.
    route("POST", "$API/messages/{mid}/transcribe") { call ->
        val me = call.actor()
        val m = call.message(me.id).takeIf { it.type == "audio" && it.recalledBy == null } ?: fail(400, "NOT_AUDIO", "只能转写语音消息")
        val bytes = state.chat.attachments[m.attachmentId]?.second ?: fail(404, "NOT_FOUND", "附件不存在")
        val text = runCatching { Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString().trim() }.getOrDefault("")
        m.metadata.put("transcription", JSONObject().put("text", text))
        call.ok(messageJson(m))
    }

    // 群文件: the file and video messages of a conversation, newest first, paged by message id.
    route("GET", "$API/conversations/{cid}/files") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        val types = call.query("type")?.takeIf { it == "file" || it == "video" }?.let(::setOf) ?: setOf("file", "video")
        val limit = (call.query("limit")?.toIntOrNull() ?: 50).coerceIn(1, 50)
        val before = call.query("beforeId")?.toLongOrNull() ?: Long.MAX_VALUE
        val files = state.chat.messages.filter {
            it.conversationId == conv.id && it.type in types && it.attachmentId != null && it.recalledBy == null && it.id < before
        }.sortedByDescending { it.id }
        call.ok(JSONObject().put("has_more", files.size > limit).put("files", JSONArray(files.take(limit).map { m ->
            JSONObject().put("message_id", m.id).put("name", m.metadata.optString("originalName")).put("size", m.metadata.optLong("size"))
                .put("mime", m.metadata.optString("mime")).put("message_type", m.type).put("duration_seconds", m.metadata.optInt("duration_seconds"))
                .put("created_at", isoTime(m.createdAt)).put("sender_name", state.user(m.senderId)?.displayName)
                .put("attachment_url", "$API/messages/${m.id}/attachment")
        })))
    }
}

// ---- 接龙: a card message (its id is the solitaire's); members add lines while it is open, take their own out, its creator closes it ----

private fun Call.solitaire(me: User): ChatMessage {
    val conv = conversation(me.id)
    return state.chat.messages.firstOrNull { it.id == longParam("sid") && it.conversationId == conv.id && it.type == "solitaire" }
        ?: fail(404, "NOT_FOUND", "接龙不存在")
}

/** The solitaire as its detail shows it, with its card message; a changed card is pushed to the members. */
private fun ElvozoServer.solitaireReply(call: Call, m: ChatMessage, me: User, changed: Boolean): MockResponse {
    val card = m.metadata.getJSONObject("solitaire")
    card.put("joined_count", card.getJSONArray("items").length())
    val json = messageJson(m)
    if (changed) state.chat.conversations[m.conversationId]?.members?.forEach { push(it, JSONObject().put("type", "message").put("message", json)) }
    return call.ok(JSONObject().put("message", json).put("solitaire", JSONObject(card.toString())
        .put("creator_id", m.senderId).put("creator_name", state.user(m.senderId)?.displayName).put("can_manage", m.senderId == me.id)))
}

fun ElvozoServer.installSolitaireRoutes() {
    route("GET", "$API/conversations/{cid}/solitaires/{sid}") { call ->
        val me = call.actor()
        solitaireReply(call, call.solitaire(me), me, false)
    }
    route("POST", "$API/conversations/{cid}/solitaires/{sid}/join") { call ->
        val me = call.actor()
        val m = call.solitaire(me)
        val card = m.metadata.getJSONObject("solitaire")
        if (card.optString("status") != "open") fail(409, "SOLITAIRE_CLOSED", "接龙已结束")
        val content = call.body.optString("content").trim()
        if (content.isEmpty() || content.length > 200) fail(400, "BAD_REQUEST", "请填写接龙内容")
        card.getJSONArray("items").put(JSONObject().put("id", state.newId("solitaire-item")).put("user_id", me.id)
            .put("display_name", me.displayName).put("content", content).put("created_at", isoTime(state.now())))
        solitaireReply(call, m, me, true)
    }
    route("POST", "$API/conversations/{cid}/solitaires/{sid}/items/{iid}/remove") { call ->
        val me = call.actor()
        val m = call.solitaire(me)
        val card = m.metadata.getJSONObject("solitaire")
        if (card.optString("status") != "open") fail(409, "SOLITAIRE_CLOSED", "接龙已结束")
        val items = card.getJSONArray("items")
        val index = (0 until items.length()).firstOrNull { items.getJSONObject(it).getLong("id") == call.longParam("iid") }
            ?: fail(404, "NOT_FOUND", "接龙条目不存在")
        if (items.getJSONObject(index).getLong("user_id") != me.id) fail(403, "FORBIDDEN", "只能移除自己的接龙")
        items.remove(index)
        solitaireReply(call, m, me, true)
    }
    route("POST", "$API/conversations/{cid}/solitaires/{sid}/close") { call ->
        val me = call.actor()
        val m = call.solitaire(me)
        if (m.senderId != me.id) fail(403, "FORBIDDEN", "只有发起人可以结束接龙")
        m.metadata.getJSONObject("solitaire").put("status", "closed")
        solitaireReply(call, m, me, true)
    }
}

private fun Call.conversation(memberId: Long): ChatConversation =
    state.chat.conversations[longParam("cid")]?.takeIf { memberId in it.members } ?: fail(404, "NOT_FOUND", "会话不存在或已不可查看")

private fun Call.message(memberId: Long): ChatMessage {
    val id = longParam("mid")
    val m = state.chat.messages.firstOrNull { it.id == id } ?: fail(404, "NOT_FOUND", "消息不存在")
    if (memberId !in (state.chat.conversations[m.conversationId]?.members ?: emptySet<Long>())) fail(404, "NOT_FOUND", "消息不存在")
    return m
}

/** Stores [m], moves its conversation up and pushes it to every member's sockets; its JSON. */
internal fun ElvozoServer.post(conv: ChatConversation, m: ChatMessage): JSONObject {
    state.chat.messages += m
    conv.updatedAt = m.createdAt
    conv.lastRead[m.senderId] = m.id
    val json = messageJson(m)
    conv.members.forEach { push(it, JSONObject().put("type", "message").put("message", json)) }
    return json
}

private fun ElvozoServer.recall(m: ChatMessage, actorId: Long, version: Long) {
    if (m.recalledBy != null) fail(409, "ALREADY_RECALLED", "该消息已撤回")
    if (m.senderId != actorId) fail(403, "FORBIDDEN", "只能撤回自己发送的消息")
    if (version != m.version) fail(409, "VERSION_CONFLICT", "记录已变化，请刷新后核对")
    if (state.now() - m.createdAt > RECALL_WINDOW_MS) fail(409, "RECALL_EXPIRED", "已超过这条消息的撤回时限。")
    m.recalledBy = actorId
    m.version += 1
    val frame = JSONObject().put("type", "message-recalled").put("conversation_id", m.conversationId).put("message_id", m.id)
        .put("recalled_by", actorId).put("recalled_by_name", state.user(actorId)?.displayName)
    state.chat.conversations[m.conversationId]?.members?.forEach { push(it, frame) }
}

private fun ElvozoServer.messageJson(m: ChatMessage): JSONObject {
    val sender = state.user(m.senderId)
    val conv = state.chat.conversations[m.conversationId]
    val readers = conv?.lastRead?.count { (user, last) -> user != m.senderId && last >= m.id } ?: 0
    return JSONObject().put("id", m.id).put("conversation_id", m.conversationId).put("sender_id", m.senderId)
        .put("sender_name", sender?.displayName).put("message_type", m.type)
        .put("content", if (m.recalledBy != null) "" else m.content).put("client_msg_id", m.clientMsgId)
        .put("reply_to_message_id", m.replyTo ?: JSONObject.NULL).put("created_at", isoTime(m.createdAt))
        .put("recalled", m.recalledBy != null).put("recalled_by", m.recalledBy ?: JSONObject.NULL)
        .put("recalled_by_name", m.recalledBy?.let { state.user(it)?.displayName } ?: JSONObject.NULL)
        .put("read_count", readers)
        .put("attachment_url", m.attachmentId?.let { "$API/messages/${m.id}/attachment" } ?: JSONObject.NULL)
        .put("attachment_metadata", m.metadata).put("mentions", mentions(m))
        .put("cover_url", state.chat.attachments[m.attachmentId]?.third?.let { "$API/messages/${m.id}/attachment?variant=cover" } ?: JSONObject.NULL)
        .put("reply_preview", state.chat.messages.firstOrNull { it.id == m.replyTo }?.let { r ->
            JSONObject().put("sender_name", state.user(r.senderId)?.displayName).put("snippet", if (r.recalledBy != null) "" else r.content.take(40))
                .put("recalled", r.recalledBy != null).put("recalled_by_admin", r.recalledBy != null && r.recalledBy != r.senderId)
        } ?: JSONObject.NULL)
}

/**
 * Whom a group text message @-mentions, as the app reads them: {all} for @全体成员 or @所有人, else the
 * {user_id, name} of each other member whose name follows an @ (then a space or the end).
 */
private fun ElvozoServer.mentions(m: ChatMessage): JSONArray {
    val conv = state.chat.conversations[m.conversationId]
    if (m.type != "text" || m.recalledBy != null || conv?.type != "group") return JSONArray()
    fun named(name: String) = Regex("@" + Regex.escape(name) + "(\\s|$)").containsMatchIn(m.content)
    val found = JSONArray()
    if (named("全体成员") || named("所有人")) found.put(JSONObject().put("all", true))
    conv.members.mapNotNull { state.user(it) }.filter { it.id != m.senderId && named(it.displayName) }
        .forEach { found.put(JSONObject().put("user_id", it.id).put("name", it.displayName)) }
    return found
}

private fun ElvozoServer.conversationJson(conv: ChatConversation, viewerId: Long): JSONObject {
    val peer = if (conv.type == "direct") conv.members.firstOrNull { it != viewerId }?.let { state.user(it) } else null
    val last = state.chat.messages.lastOrNull { it.conversationId == conv.id }
    val lastRead = conv.lastRead[viewerId] ?: 0L
    val unread = state.chat.messages.count { it.conversationId == conv.id && it.id > lastRead && it.senderId != viewerId }
    // A recalled last message reads as the chat screen shows a recall (strings chat_recalled_*).
    val recall = last?.recalledBy?.let { by ->
        if (by != last.senderId) "\"${state.user(by)?.displayName.orEmpty()}\"撤回了一条成员消息"
        else if (by == viewerId) "你撤回了一条消息" else "\"${state.user(by)?.displayName ?: "对方"}\"撤回了一条消息"
    }
    // A group's mute-all holds back its ordinary members; a member's own mute runs until muted_until.
    val group = state.social.groups[conv.id]
    return JSONObject().put("id", conv.id).put("conversation_type", conv.type).put("title", conv.title)
        .put("other_user_id", peer?.id ?: JSONObject.NULL).put("other_user_name", peer?.displayName ?: JSONObject.NULL)
        .put("other_user_avatar_url", peer?.avatarUrl ?: JSONObject.NULL)
        .put("avatar_members", if (conv.type == "direct") JSONObject.NULL else JSONArray(conv.members.take(9).mapNotNull { state.user(it) }.map {
            JSONObject().put("user_id", it.id).put("display_name", it.displayName).put("avatar_url", it.avatarUrl ?: JSONObject.NULL)
        }))
        .put("announcement", conv.announcement ?: JSONObject.NULL).put("member_role", "member")
        .put("member_count", conv.members.size).put("last_read_message_id", lastRead).put("unread_count", unread)
        .put("last_message", recall ?: last?.content ?: JSONObject.NULL).put("last_message_type", last?.type ?: JSONObject.NULL)
        .put("last_message_at", last?.let { isoTime(it.createdAt) } ?: JSONObject.NULL)
        .put("updated_at", isoTime(conv.updatedAt)).put("pinned", viewerId in conv.pinned)
        .put("notify_mode", conv.notifyMode[viewerId] ?: "all")
        .put("store_id", conv.storeId ?: JSONObject.NULL).put("customer_user_id", conv.customerUserId ?: JSONObject.NULL)
        .put("mute_all", group?.let { it.muteAll && !it.canManage(viewerId) } ?: false)
        .put("muted_until", group?.mutedUntil?.get(viewerId)?.let { java.time.LocalDateTime.parse(it).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")) } ?: JSONObject.NULL)
}

// ---- store reception: the tickets of a store conversation and their first reply ----

private val CLOSED_TICKET = setOf("completed", "cancelled", "rejected", "ignored", "closed", "refunded")

/** The service conversation between [customerId] and [store] (its owner serves it). */
fun ServerState.createStoreConversation(store: Store, customerId: Long): ChatConversation = synchronized(this) {
    ChatConversation(newId("conversation"), "store", store.name, now()).also {
        it.members += listOf(customerId, store.ownerId)
        it.storeId = store.id
        it.customerUserId = customerId
        chat.conversations[it.id] = it
    }
}

/** A customer's request in a store conversation, waiting to be received. */
fun ServerState.openServiceTicket(conv: ChatConversation, summary: String): ServiceTicket = synchronized(this) {
    ServiceTicket(newId("ticket"), conv.id, checkNotNull(conv.storeId), checkNotNull(conv.customerUserId), summary)
        .also { chat.tickets[it.id] = it }
}

private fun ServerState.serves(userId: Long, storeId: Long?): Boolean = storeId != null && stores[storeId]?.ownerId == userId

/** A ticket as the pages area shows it (PagesRoutes.ticketJson), with the reply its reception sent. */
private fun Call.receptionJson(t: ServiceTicket, me: Long): JSONObject =
    ticketJson(t, me).put("receptionMessageId", t.receptionMessageId ?: JSONObject.NULL)

private fun ElvozoServer.receptionChanged(conv: ChatConversation) {
    val frame = JSONObject().put("type", "store-reception-changed").put("conversation_id", conv.id)
    conv.members.forEach { push(it, frame) }
}

fun ElvozoServer.installReceptionRoutes() {
    route("GET", "$API/store-service/conversations/{cid}/reception") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        val staff = state.serves(me.id, conv.storeId)
        if (conv.type != "store" || !staff) fail(403, "FORBIDDEN", "只有门店成员可以接待")
        val tickets = state.chat.tickets.values.filter { it.conversationId == conv.id && it.status !in CLOSED_TICKET }
        call.ok(JSONObject().put("conversationId", conv.id).put("storeId", conv.storeId).put("pendingCount", tickets.count { it.assignedTo == null })
            .put("tickets", JSONArray(tickets.map { call.receptionJson(it, me.id) }))
            .put("capabilities", JSONObject().put("canCreateTask", true).put("canViewAlerts", true)))
    }
    route("GET", "$API/my-service-tickets") { call ->
        val me = call.actor()
        val mine = state.chat.tickets.values.filter { it.customerId == me.id }
        call.ok(JSONObject().put("tickets", JSONArray(mine.map { call.receptionJson(it, me.id) })))
    }
    route("POST", "$API/store-service/tickets/{id}/receive") { call ->
        val me = call.actor()
        val ticket = state.chat.tickets[call.longParam("id")] ?: fail(404, "NOT_FOUND", "待办不存在")
        val conv = state.chat.conversations[ticket.conversationId] ?: fail(404, "NOT_FOUND", "会话不存在")
        if (!state.serves(me.id, ticket.storeId)) fail(403, "FORBIDDEN", "只有门店成员可以接待")
        val operationId = call.body.optString("operationId")
        ticket.operations[operationId]?.let { reply ->
            return@route call.ok(JSONObject().put("ticket", call.receptionJson(ticket, me.id)).put("replyMessageId", reply).put("replayed", true))
        }
        if (call.body.optLong("version", -1) != ticket.version || ticket.assignedTo != null || ticket.status in CLOSED_TICKET) {
            fail(409, "VERSION_CONFLICT", "待办已被他人接待或已变化")
        }
        val text = call.body.optString("text").trim().ifEmpty { "您好，我是${me.displayName}，很高兴为您服务。" }
        val reply = ChatMessage(state.newId("message"), conv.id, me.id, "text", text, "reception-$operationId", null, state.now())
        post(conv, reply)
        ticket.assignedTo = me.id
        ticket.status = "assigned"
        ticket.version += 1
        ticket.receptionMessageId = reply.id
        ticket.operations[operationId] = reply.id
        receptionChanged(conv)
        call.ok(JSONObject().put("ticket", call.receptionJson(ticket, me.id)).put("replyMessageId", reply.id).put("replayed", false))
    }
    // A quick phrase chosen in a chat: its current text, version-checked; a choice counts for learning when it is on.
    route("POST", "$API/chat-phrases/resolve") { call ->
        val me = call.actor()
        val b = call.body
        val conv = state.chat.conversations[b.optLong("conversationId")]?.takeIf { me.id in it.members } ?: fail(404, "NOT_FOUND", "会话不存在")
        val id = b.optString("id")
        val own = state.phrases.phrases.values.filter {
            if (it.getString("scope") == "personal") it.getLong("ownerId") == me.id else it.optLong("storeId") == conv.storeId && state.serves(me.id, conv.storeId)
        }.map { JSONObject(it.toString()).apply { remove("ownerId") } }
        val item = (builtIn.map { platformItem(it.first, it.second, it.third) } + own)
            .firstOrNull { it.getString("id") == id && it.getBoolean("enabled") } ?: fail(404, "NOT_FOUND", "短句不存在")
        if (item.getLong("version") != b.optLong("version")) fail(409, "VERSION_CONFLICT", "短句已变化，请重新选择")
        val settings = state.phrases.settings.getOrPut(me.id) { longArrayOf(1, 1, 1, 0) }
        if (b.optLong("learningRevision", -1) != settings[3]) fail(409, "VERSION_CONFLICT", "学习设置已变化，请重新选择")
        if (settings[1] == 1L) state.phrases.usage.getOrPut(me.id) { HashMap() }.merge(id, 1, Int::plus)
        call.ok(JSONObject().put("id", id).put("version", item.getLong("version")).put("conversationId", conv.id)
            .put("text", item.getString("text")).put("autoSend", false).put("requiresFactConfirmation", item.optBoolean("requiresFactConfirmation"))
            .put("learningRevision", settings[3]).put("usageRecorded", settings[1] == 1L).put("replayed", false).put("item", item))
    }
}

// ---- custom emoji library (CustomEmojiCloud): up to 200 images by SHA-256, in the owner's order ----

private const val EMOJI = "$API/social/custom-emojis"

private fun Call.emojiLibrary(): Pair<JSONObject, EmojiLibrary> {
    val account = requireUser()
    actor()
    val key = "${account.id}:$identityId"
    val library = state.chat.emojiLibraries.getOrPut(key) { EmojiLibrary() }
    return JSONObject().put("accountId", account.id).put("identityId", identityId) to library
}

private fun Call.emojiManifest(): MockResponse {
    val (owner, library) = emojiLibrary()
    return ok(owner.put("revision", library.revision)
        .put("items", JSONArray(library.items.keys.map { JSONObject().put("sha256", it) })))
}

private fun sha256(bytes: ByteArray): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

fun ElvozoServer.installCustomEmojiRoutes() {
    route("GET", EMOJI) { call -> call.emojiManifest() }
    route("POST", EMOJI) { call ->
        val (_, library) = call.emojiLibrary()
        val bytes = try {
            java.util.Base64.getMimeDecoder().decode(call.body.optString("base64"))
        } catch (e: IllegalArgumentException) {
            fail(400, "BAD_REQUEST", "表情内容无效")
        }
        if (bytes.isEmpty() || bytes.size > 8 * 1024 * 1024) fail(400, "BAD_REQUEST", "表情为空或超过8MB")
        val hash = sha256(bytes)
        if (hash !in library.items) {
            if (library.items.size >= 200) fail(409, "LIMIT", "最多保存 200 个自定义表情")
            // A new emoji goes first, as the app lists them.
            val rest = LinkedHashMap(library.items)
            library.items.clear()
            library.items[hash] = bytes
            library.items.putAll(rest)
            library.revision += 1
        }
        call.emojiManifest()
    }
    route("PUT", "$EMOJI/order") { call ->
        val (_, library) = call.emojiLibrary()
        if (call.body.optLong("revision") != library.revision) fail(409, "REVISION_CONFLICT", "表情顺序已变化，请刷新后重试")
        val order = call.body.optJSONArray("hashes") ?: fail(400, "BAD_REQUEST", "缺少表情顺序")
        val hashes = (0 until order.length()).map { order.getString(it) }
        if (hashes.toSet() != library.items.keys || hashes.size != library.items.size) fail(400, "BAD_REQUEST", "表情顺序与表情库不一致")
        val bytes = HashMap(library.items)
        library.items.clear()
        hashes.forEach { library.items[it] = bytes.getValue(it) }
        library.revision += 1
        call.emojiManifest()
    }
    route("GET", "$EMOJI/{hash}") { call ->
        val (owner, library) = call.emojiLibrary()
        val hash = call.param("hash")
        val bytes = library.items[hash] ?: fail(404, "NOT_FOUND", "表情不存在")
        call.ok(owner.put("sha256", hash).put("base64", java.util.Base64.getEncoder().encodeToString(bytes)))
    }
    route("DELETE", "$EMOJI/{hash}") { call ->
        val (_, library) = call.emojiLibrary()
        if (library.items.remove(call.param("hash")) != null) library.revision += 1
        call.emojiManifest()
    }
}

// ---- group check-in (群签到): a card message; members sign once while it is open, its creator closes it ----

private fun ElvozoServer.checkinJson(c: Checkin, viewerId: Long): JSONObject = JSONObject().put("id", c.id)
    .put("conversation_id", c.conversationId).put("title", c.title).put("status", c.status).put("created_at", isoTime(c.createdAt))
    .put("creator_name", state.user(c.creatorId)?.displayName).put("checked_in_count", c.records.size)
    .put("signed", viewerId in c.records).put("can_manage", viewerId == c.creatorId)
    .put("records", JSONArray(c.records.map { (user, at) ->
        JSONObject().put("user_id", user).put("display_name", state.user(user)?.displayName).put("checked_in_at", isoTime(at))
    }))

/** The card's count and status follow the check-in; the changed card is pushed to the members. */
private fun ElvozoServer.updateCheckinCard(c: Checkin) {
    val m = state.chat.messages.firstOrNull { it.id == c.messageId } ?: return
    m.metadata.getJSONObject("checkin").put("status", c.status).put("checked_in_count", c.records.size)
    val json = messageJson(m)
    state.chat.conversations[m.conversationId]?.members?.forEach { push(it, JSONObject().put("type", "message").put("message", json)) }
}

private fun Call.checkin(me: User): Checkin {
    val conv = state.chat.conversations[longParam("cid")]?.takeIf { me.id in it.members } ?: fail(404, "NOT_FOUND", "会话不存在")
    return state.chat.checkins[longParam("id")]?.takeIf { it.conversationId == conv.id } ?: fail(404, "NOT_FOUND", "签到不存在")
}

fun ElvozoServer.installCheckinRoutes() {
    route("POST", "$API/conversations/{cid}/checkins") { call ->
        val me = call.actor()
        val conv = state.chat.conversations[call.longParam("cid")]?.takeIf { me.id in it.members } ?: fail(404, "NOT_FOUND", "会话不存在")
        if (conv.type != "group") fail(400, "BAD_REQUEST", "签到只能在群聊发起")
        val title = call.body.optString("title").trim().ifEmpty { "群签到" }
        val c = Checkin(state.newId("checkin"), conv.id, me.id, title, state.now())
        state.chat.checkins[c.id] = c
        val m = ChatMessage(state.newId("message"), conv.id, me.id, "check-in", "发起群签到：$title", "checkin-${c.id}", null, state.now())
        m.metadata.put("checkin", JSONObject().put("checkin_id", c.id).put("title", title).put("status", c.status).put("checked_in_count", 0))
        c.messageId = m.id
        call.ok(JSONObject().put("checkin", checkinJson(c, me.id)).put("message", post(conv, m)))
    }
    route("GET", "$API/conversations/{cid}/checkins") { call ->
        val me = call.actor()
        val cid = call.longParam("cid")
        state.chat.conversations[cid]?.takeIf { me.id in it.members } ?: fail(404, "NOT_FOUND", "会话不存在")
        val limit = call.query("limit")?.toIntOrNull() ?: 20
        val list = state.chat.checkins.values.filter { it.conversationId == cid }.sortedByDescending { it.id }.take(limit)
        call.ok(JSONObject().put("checkins", JSONArray(list.map { checkinJson(it, me.id) })))
    }
    route("GET", "$API/conversations/{cid}/checkins/{id}") { call ->
        val me = call.actor()
        call.ok(JSONObject().put("checkin", checkinJson(call.checkin(me), me.id)))
    }
    route("POST", "$API/conversations/{cid}/checkins/{id}/check-in") { call ->
        val me = call.actor()
        val c = call.checkin(me)
        if (c.status != "open") fail(409, "CHECKIN_CLOSED", "签到已结束")
        c.records.putIfAbsent(me.id, state.now())
        updateCheckinCard(c)
        call.ok(JSONObject().put("checkin", checkinJson(c, me.id)))
    }
    route("POST", "$API/conversations/{cid}/checkins/{id}/close") { call ->
        val me = call.actor()
        val c = call.checkin(me)
        if (c.creatorId != me.id) fail(403, "FORBIDDEN", "只有发起人可以结束签到")
        c.status = "closed"
        updateCheckinCard(c)
        call.ok(JSONObject().put("checkin", checkinJson(c, me.id)))
    }
}

// ---- highlights (置顶): messages members pinned for the whole conversation, newest first, paged by highlight id ----

private fun ElvozoServer.highlightJson(h: Highlight): JSONObject {
    val m = state.chat.messages.first { it.id == h.messageId }
    return JSONObject().put("id", h.id).put("message_id", h.messageId).put("sender_name", state.user(m.senderId)?.displayName)
        .put("snippet", m.content.take(40)).put("message_type", m.type)
        .put("highlighted_by_name", state.user(h.byUserId)?.displayName).put("created_at", isoTime(h.at))
}

fun ElvozoServer.installHighlightRoutes() {
    route("POST", "$API/conversations/{cid}/highlights") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        val mid = call.body.optLong("message_id")
        state.chat.messages.firstOrNull { it.id == mid && it.conversationId == conv.id && it.recalledBy == null } ?: fail(404, "NOT_FOUND", "消息不存在")
        if (state.chat.highlights.any { it.conversationId == conv.id && it.messageId == mid }) fail(409, "ALREADY_HIGHLIGHTED", "消息已置顶")
        val h = Highlight(state.newId("highlight"), conv.id, mid, me.id, state.now())
        state.chat.highlights += h
        call.ok(highlightJson(h))
    }
    route("DELETE", "$API/conversations/{cid}/highlights/{mid}") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        val mid = call.longParam("mid")
        if (!state.chat.highlights.removeIf { it.conversationId == conv.id && it.messageId == mid }) fail(404, "NOT_FOUND", "消息未置顶")
        call.ok(JSONObject().put("removed", true))
    }
    route("GET", "$API/conversations/{cid}/highlights") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        val limit = (call.query("limit")?.toIntOrNull() ?: 50).coerceIn(1, 100)
        val before = call.query("beforeId")?.toLongOrNull() ?: Long.MAX_VALUE
        val older = state.chat.highlights.filter { it.conversationId == conv.id && it.id < before }.sortedByDescending { it.id }
        call.ok(JSONObject().put("highlights", JSONArray(older.take(limit).map { highlightJson(it) })).put("has_more", older.size > limit))
    }
}

// ---- chat export: the history a member can see, one line a message, made at once for its requester ----

fun ElvozoServer.installExportRoutes() {
    route("POST", "$API/conversations/{cid}/export") { call ->
        val me = call.actor()
        val conv = call.conversation(me.id)
        val lines = state.chat.messages.filter { it.conversationId == conv.id && it.recalledBy == null }.sortedBy { it.id }
            .joinToString("\n") { "${isoTime(it.createdAt)} ${state.user(it.senderId)?.displayName}：${if (it.type == "text") it.content else "[${it.type}]"}" }
        val id = state.newId("export")
        state.chat.exports[id] = Triple(conv.id, me.id, "${conv.title}\n$lines\n")
        call.ok(JSONObject().put("id", id).put("status", "completed"))
    }
    fun Call.export(me: User): Pair<Long, String> {
        val conv = conversation(me.id)
        val id = longParam("id")
        val export = state.chat.exports[id]?.takeIf { it.first == conv.id && it.second == me.id } ?: fail(404, "NOT_FOUND", "导出不存在")
        return id to export.third
    }
    route("GET", "$API/conversations/{cid}/export/{id}/status") { call ->
        val (id, _) = call.export(call.actor())
        call.ok(JSONObject().put("id", id).put("status", "completed")
            .put("download_url", "$API/conversations/${call.longParam("cid")}/export/$id/download"))
    }
    route("GET", "$API/conversations/{cid}/export/{id}/download") { call -> call.text(call.export(call.actor()).second) }
}

// ---- message favourites: each user's own list across conversations, newest first, paged by favourite id ----

fun ElvozoServer.installFavoriteRoutes() {
    route("POST", "$API/messages/{mid}/favorite") { call ->
        val me = call.actor()
        val m = call.message(me.id).takeIf { it.recalledBy == null } ?: fail(404, "NOT_FOUND", "消息不存在")
        val id = state.chat.favorites.entries.firstOrNull { it.value == me.id to m.id }?.key
            ?: state.newId("favorite").also { state.chat.favorites[it] = me.id to m.id }
        call.ok(JSONObject().put("id", id).put("message_id", m.id))
    }
    route("DELETE", "$API/messages/{mid}/favorite") { call ->
        val me = call.actor()
        val mid = call.longParam("mid")
        if (!state.chat.favorites.values.remove(me.id to mid)) fail(404, "NOT_FOUND", "未收藏")
        call.ok(JSONObject().put("removed", true))
    }
    route("GET", "$API/messages/favorites") { call ->
        val me = call.actor()
        val limit = (call.query("limit")?.toIntOrNull() ?: 50).coerceIn(1, 100)
        val before = call.query("beforeId")?.toLongOrNull() ?: Long.MAX_VALUE
        val mine = state.chat.favorites.entries.filter { it.value.first == me.id && it.key < before }.sortedByDescending { it.key }
            .mapNotNull { (id, pair) -> state.chat.messages.firstOrNull { it.id == pair.second && it.recalledBy == null }?.let { id to it } }
            .filter { (_, m) -> me.id in (state.chat.conversations[m.conversationId]?.members ?: emptySet<Long>()) }
        call.ok(JSONObject().put("has_more", mine.size > limit).put("favorites", JSONArray(mine.take(limit).map { (id, m) ->
            JSONObject().put("id", id).put("message_id", m.id).put("conversation_id", m.conversationId)
                .put("conversation_title", state.chat.conversations[m.conversationId]?.title).put("sender_name", state.user(m.senderId)?.displayName)
                .put("message_type", m.type).put("content", m.content).put("created_at", isoTime(m.createdAt))
                .put("attachment_url", m.attachmentId?.let { "$API/messages/${m.id}/attachment" } ?: JSONObject.NULL)
        })))
    }
}
