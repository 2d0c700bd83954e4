/*
 * SERVER REPLACEMENT: the draw live rooms (NativeLiveActivity, NativeLiveQuestionFeed,
 * NativeLivePreviewPublisher): rooms, seats, questions with replies, danmaku and mutes, and the
 * JPEG preview stills hosts upload. It has no WebRTC media relay, so rooms say mediaRelay=false
 * and POST …/media answers 409.
 */
package com.elvozo.server

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class LiveRoom(val id: Long, val hostId: Long, val channelKey: String, val title: String, val announcement: String) {
    var status = "live"
    val viewers = LinkedHashSet<Long>()
    val questions = ArrayList<LiveQuestion>()
    val muted = LinkedHashMap<Long, Long>()
    var preview: ByteArray? = null
    var previewVersion = 0
}

class LiveQuestion(val id: Long, val authorId: Long, val text: String, val mode: String, val createdAt: Long) {
    var answer: String? = null
    var danmakuAt: Long? = if (mode == "danmaku") createdAt else null
    var recalled = false
}

class LiveState {
    val rooms = LinkedHashMap<Long, LiveRoom>()
}

val ServerState.live: LiveState get() = part { LiveState() }

private const val LIVE_VIEWER_LIMIT = 6
private val liveChannels = linkedMapOf("ssq" to "双色球", "dlt" to "大乐透", "fc3d" to "福彩3D", "kl8" to "快乐8", "pl3" to "排列三")

fun ElvozoServer.installLiveRoutes() {
    val base = "/api/business/live/rooms"
    fun canHost(user: User) = user.role == "system_admin" || state.stores.values.any { it.ownerId == user.id }
    fun room(call: Call): LiveRoom = state.live.rooms[call.longParam("id")]?.takeIf { it.status == "live" }
        ?: fail(404, "LIVE_ROOM_NOT_FOUND", "直播间不存在或已结束")
    fun roomJson(room: LiveRoom, me: User) = JSONObject().put("id", room.id).put("channelKey", room.channelKey)
        .put("channelName", liveChannels[room.channelKey].orEmpty()).put("title", room.title)
        .put("announcement", room.announcement).put("hostName", state.user(room.hostId)?.displayName.orEmpty())
        .put("status", room.status).put("viewerLimit", LIVE_VIEWER_LIMIT).put("viewerCount", room.viewers.size)
        .put("isHost", room.hostId == me.id).put("canManage", room.hostId == me.id).put("mediaRelay", false)

    route("GET", base) { call ->
        val me = call.requireUser()
        call.ok(JSONObject()
            .put("rooms", call.array(state.live.rooms.values.filter { it.status == "live" }.map { roomJson(it, me) }))
            .put("channels", call.array(liveChannels.map { JSONObject().put("key", it.key).put("name", it.value) }))
            .put("capabilities", JSONObject().put("canHost", canHost(me)).put("canManage", canHost(me))
                .put("viewerLimit", LIVE_VIEWER_LIMIT).put("mode", "rooms").put("viewerQuestions", true)
                .put("mediaRelay", false).put("roomQuestionFeed", true).put("roomMessageControls", true))
            .put("notice", ""))
    }
    route("POST", base) { call ->
        val me = call.requireUser()
        if (!canHost(me)) fail(403, "LIVE_HOST_FORBIDDEN", "只有店主可以开播")
        val title = call.body.optString("title").trim().ifEmpty { fail(400, "VALIDATION", "请填写标题") }
        val channel = call.body.optString("channelKey").takeIf { it in liveChannels } ?: liveChannels.keys.first()
        state.live.rooms.values.filter { it.hostId == me.id && it.status == "live" }.forEach { it.status = "ended" }
        val room = LiveRoom(state.newId("live-room"), me.id, channel, title, call.body.optString("announcement").trim())
        state.live.rooms[room.id] = room
        call.ok(JSONObject().put("room", roomJson(room, me)))
    }
    route("POST", "$base/{id}/join") { call ->
        val me = call.requireUser()
        val room = room(call)
        if (room.hostId != me.id && me.id !in room.viewers) {
            if (room.viewers.size >= LIVE_VIEWER_LIMIT) fail(409, "LIVE_ROOM_FULL", "直播间人数已满")
            room.viewers += me.id
        }
        call.ok(JSONObject().put("room", roomJson(room, me)))
    }
    route("POST", "$base/{id}/leave") { call ->
        val me = call.requireUser()
        state.live.rooms[call.longParam("id")]?.viewers?.remove(me.id)
        call.ok()
    }
    route("POST", "$base/{id}/end") { call ->
        val me = call.requireUser()
        val room = room(call)
        if (room.hostId != me.id) fail(403, "LIVE_HOST_FORBIDDEN", "只有主播可以结束直播")
        room.status = "ended"
        room.viewers.clear()
        call.ok()
    }
    fun ask(call: Call, mode: String): MockResponse {
        val me = call.requireUser()
        val room = room(call)
        if (me.id in room.muted) fail(403, "LIVE_MUTED", "你已被主播禁言")
        val text = call.body.optString("text").trim().ifEmpty { fail(400, "VALIDATION", "请先输入问题") }
        if (text.length > 280) fail(400, "VALIDATION", "内容过长")
        if (mode !in setOf("danmaku", "private", "public")) fail(400, "VALIDATION", "消息方式无效")
        room.questions += LiveQuestion(state.newId("live-question"), me.id, text, mode, state.now())
        return call.ok()
    }
    route("POST", "$base/{id}/questions") { call -> ask(call, "public") }
    route("POST", "$base/{id}/questions/feed") { call -> ask(call, call.body.optString("mode").ifBlank { "public" }) }
    route("GET", "$base/{id}/questions/feed") { call ->
        val me = call.requireUser()
        val room = room(call)
        val host = room.hostId == me.id
        val visible = room.questions.filter { !it.recalled && (host || it.authorId == me.id || it.mode != "private") }
        call.ok(JSONObject()
            .put("questions", call.array(visible.map { q ->
                JSONObject().put("id", q.id).put("text", q.text).put("displayName", state.user(q.authorId)?.displayName.orEmpty())
                    .put("answer", q.answer ?: JSONObject.NULL).put("roomVisible", q.mode != "private")
                    .put("danmakuAt", q.danmakuAt?.let(::isoTime) ?: JSONObject.NULL).put("authorMuted", q.authorId in room.muted)
            }))
            .put("mutedViewers", if (host) call.array(room.muted.map { (user, question) ->
                JSONObject().put("userId", user).put("questionId", question).put("displayName", state.user(user)?.displayName.orEmpty())
            }) else JSONArray())
            .put("muted", me.id in room.muted))
    }
    fun hostQuestion(call: Call): Pair<LiveRoom, LiveQuestion> {
        val me = call.requireUser()
        val room = room(call)
        if (room.hostId != me.id) fail(403, "LIVE_HOST_FORBIDDEN", "只有主播可以操作")
        val question = room.questions.firstOrNull { it.id == call.longParam("qid") } ?: fail(404, "NOT_FOUND", "提问不存在")
        return room to question
    }
    route("POST", "$base/{id}/questions/{qid}/reply") { call ->
        val (_, question) = hostQuestion(call)
        question.answer = call.body.optString("text").trim().ifEmpty { fail(400, "VALIDATION", "请先填写回复") }
        call.ok()
    }
    route("POST", "$base/{id}/questions/{qid}/moderate") { call ->
        val (room, question) = hostQuestion(call)
        when (call.body.optString("action")) {
            "show-danmaku" -> question.danmakuAt = state.now()
            "hide-danmaku" -> question.danmakuAt = null
            "recall" -> question.recalled = true
            "mute" -> room.muted[question.authorId] = question.id
            "unmute" -> room.muted.remove(question.authorId)
            else -> fail(400, "VALIDATION", "操作无效")
        }
        call.ok()
    }
    route("POST", "$base/{id}/preview") { call ->
        val me = call.requireUser()
        val room = room(call)
        if (room.hostId != me.id) fail(403, "LIVE_HOST_FORBIDDEN", "只有主播可以上传画面")
        room.preview = call.bodyBytes
        room.previewVersion++
        call.ok()
    }
    route("GET", "$base/{id}/preview") { call ->
        call.requireUser()
        val room = room(call)
        val image = room.preview ?: fail(404, "LIVE_PREVIEW_NOT_READY", "直播画面尚未就绪")
        val etag = "\"${room.id}-${room.previewVersion}\""
        if (call.header("If-None-Match") == etag) MockResponse().setResponseCode(304).setHeader("ETag", etag)
        else call.bytes(image, "image/jpeg").setHeader("ETag", etag)
    }
    route("POST", "$base/{id}/media") { call ->
        call.requireUser()
        room(call)
        fail(409, "LIVE_MEDIA_RELAY_UNAVAILABLE", "直播媒体中继暂不可用")
    }
}
