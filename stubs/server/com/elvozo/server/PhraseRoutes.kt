/*
 * SERVER REPLACEMENT, pages area (stand-in): quick phrases. Built-in phrases, each user's own and
 * each store's, the user's candidate settings and the count of phrases they chose (learning).
 */
package com.elvozo.server

import org.json.JSONArray
import org.json.JSONObject

private const val API = "/api/business"

class PhraseState {
    /** recordId → phrase JSON (scope personal or store) */
    val phrases = LinkedHashMap<Long, JSONObject>()
    /** userId → (enabled, learningEnabled, version, learningRevision) */
    val settings = HashMap<Long, LongArray>()
    /** userId → times each phrase id was chosen */
    val usage = HashMap<Long, HashMap<String, Int>>()
}

val ServerState.phrases: PhraseState get() = part { PhraseState() }

internal val builtIn = listOf(
    Triple("greeting", "general", "您好，请问需要什么帮助？"),
    Triple("closing", "closing", "今天已下班，明天上班后第一时间回复您。"),
)

internal fun platformItem(key: String, scene: String, text: String) = JSONObject().put("id", "platform:$key").put("scope", "platform")
    .put("recordId", JSONObject.NULL).put("storeId", JSONObject.NULL).put("scene", scene).put("label", text.take(8)).put("text", text)
    .put("trigger", "").put("version", 1).put("enabled", true).put("autoSend", false).put("requiresFactConfirmation", false)

private fun Call.phraseSettings(me: User) = state.phrases.settings.getOrPut(me.id) { longArrayOf(1, 1, 1, 0) }

private fun Call.phraseEnvelope(me: User, items: List<JSONObject>): JSONObject {
    val s = phraseSettings(me)
    val owner = state.stores.values.any { it.ownerId == me.id }
    return JSONObject().put("serverNowMs", state.now()).put("scenes", JSONArray(items.map { it.getString("scene") }.distinct()))
        .put("items", JSONArray(items)).put("learningRevision", s[3])
        .put("settings", JSONObject().put("enabled", s[0] == 1L).put("learningEnabled", s[1] == 1L).put("version", s[2]).put("learningRevision", s[3]))
        .put("capabilities", JSONObject().put("canManagePersonal", true).put("canManageStore", owner).put("canResolve", true).put("canConfigure", true))
}

private fun Call.own(me: User, scope: String, storeId: Long?) = state.phrases.phrases.values
    .filter { it.getString("scope") == scope && (if (scope == "personal") it.getLong("ownerId") == me.id else it.getLong("storeId") == storeId) }
    .map { JSONObject(it.toString()).apply { remove("ownerId") } }

fun ElvozoServer.installPhraseRoutes() {
    route("GET", "$API/chat-phrases") { call ->
        val me = call.actor()
        val conv = state.chat.conversations[call.query("conversationId")?.toLongOrNull() ?: 0L]?.takeIf { me.id in it.members } ?: fail(404, "NOT_FOUND", "会话不存在")
        val usage = state.phrases.usage[me.id].orEmpty()
        val items = (builtIn.map { platformItem(it.first, it.second, it.third) } + call.own(me, "personal", null) +
            (conv.storeId?.takeIf { state.stores[it]?.ownerId == me.id }?.let { call.own(me, "store", it) } ?: emptyList()))
            .filter { it.getBoolean("enabled") }.sortedByDescending { usage[it.getString("id")] ?: 0 }
        call.ok(call.phraseEnvelope(me, items))
    }
    route("GET", "$API/my-chat-phrases") { call -> val me = call.actor(); call.ok(call.phraseEnvelope(me, call.own(me, "personal", null))) }
    route("GET", "$API/stores/{sid}/chat-phrases") { call ->
        val me = call.actor(); val store = state.stores[call.longParam("sid")]?.takeIf { it.ownerId == me.id } ?: fail(403, "FORBIDDEN", "无权管理本店短句")
        call.ok(call.phraseEnvelope(me, call.own(me, "store", store.id)))
    }
    fun Call.save(me: User, storeId: Long?, recordId: Long?): okhttp3.mockwebserver.MockResponse {
        val b = body
        val label = b.optString("label").trim(); val text = b.optString("text").trim()
        if (label.isEmpty() || label.length > 40 || text.isEmpty() || text.length > 2000) fail(400, "BAD_REQUEST", "请核对短句名称、场景和内容")
        val scope = if (storeId == null) "personal" else "store"
        val item = if (recordId == null) {
            val id = state.newId("phrase")
            JSONObject().put("id", "$scope:$id").put("scope", scope).put("recordId", id).put("storeId", storeId ?: JSONObject.NULL).put("ownerId", me.id)
                .put("version", 0).put("autoSend", false).put("requiresFactConfirmation", false).put("enabled", b.optBoolean("enabled", true))
                .also { state.phrases.phrases[id] = it }
        } else state.phrases.phrases[recordId]?.takeIf { if (storeId == null) it.getLong("ownerId") == me.id else it.optLong("storeId") == storeId }
            ?: fail(404, "NOT_FOUND", "短句不存在")
        if (b.getLong("version") != item.getLong("version")) fail(409, "VERSION_CONFLICT", "短句已变化，请刷新后核对")
        item.put("scene", b.optString("scene", "general")).put("label", label).put("text", text).put("trigger", b.optString("trigger"))
            .put("version", item.getLong("version") + 1)
        if (b.has("enabled")) item.put("enabled", b.getBoolean("enabled"))
        return ok(JSONObject().put("replayed", false).put("item", JSONObject(item.toString()).apply { remove("ownerId") }))
    }
    route("POST", "$API/my-chat-phrases") { call -> call.save(call.actor(), null, null) }
    route("PATCH", "$API/my-chat-phrases/{id}") { call -> call.save(call.actor(), null, call.longParam("id")) }
    route("POST", "$API/stores/{sid}/chat-phrases") { call ->
        val me = call.actor(); state.stores[call.longParam("sid")]?.takeIf { it.ownerId == me.id } ?: fail(403, "FORBIDDEN", "无权管理本店短句")
        call.save(me, call.longParam("sid"), null)
    }
    route("PATCH", "$API/stores/{sid}/chat-phrases/{id}") { call ->
        val me = call.actor(); state.stores[call.longParam("sid")]?.takeIf { it.ownerId == me.id } ?: fail(403, "FORBIDDEN", "无权管理本店短句")
        call.save(me, call.longParam("sid"), call.longParam("id"))
    }
    route("GET", "$API/my-input-assistance-settings") { call -> val me = call.actor(); call.ok(call.phraseEnvelope(me, emptyList())) }
    route("PATCH", "$API/my-input-assistance-settings") { call ->
        val me = call.actor(); val s = call.phraseSettings(me)
        if (call.body.getLong("version") != s[2]) fail(409, "VERSION_CONFLICT", "设置已变化，请刷新后核对")
        s[0] = if (call.body.getBoolean("enabled")) 1 else 0; s[1] = if (call.body.getBoolean("learningEnabled")) 1 else 0; s[2]++
        call.ok(call.phraseEnvelope(me, emptyList()))
    }
    route("POST", "$API/my-input-assistance-settings/clear-learning") { call ->
        val me = call.actor(); val s = call.phraseSettings(me)
        val cleared = state.phrases.usage.remove(me.id)?.size ?: 0
        s[3]++
        call.ok(call.phraseEnvelope(me, emptyList()).put("clearedUsageCount", cleared).put("replayed", false))
    }
}
