/*
 * SERVER REPLACEMENT, pages area (stand-in): the endpoints of the service, store-staff and
 * private-panel pages (presence, AI preferences, store bindings and service groups, availability,
 * tickets and alerts, workforce, staff evaluations and records, customer insights, governance,
 * help center), kept as real state in PagesState and computed from it.
 */
package com.elvozo.server

import org.json.JSONArray
import org.json.JSONObject

private const val API = "/api/business"

class AiProfile(val userId: Long) {
    var tone = "neutral"; var length = "balanced"; var memory = true; var learning = true
    var web = false; var voice = false; var revision = 0L
    /** id → (key, value, source, updatedAt) */
    val memories = LinkedHashMap<Long, Array<Any>>()
}

class Allocation(val id: Long, val storeId: Long, val customerUserId: Long) {
    var status = "pending"
    var groupIds = JSONArray()
}

class PagesState {
    val presenceSharing = HashMap<Long, Boolean>()
    val aiProfiles = HashMap<Long, AiProfile>()
    /** storeId → (conversationId → category) */
    val storeGroups = HashMap<Long, LinkedHashMap<Long, String>>()
    val allocations = LinkedHashMap<Long, Allocation>()
    val availability = HashMap<Long, JSONObject>()
    val tickets = LinkedHashMap<Long, JSONObject>()
    val alerts = LinkedHashMap<Long, JSONObject>()
    /** storeId → (userId → duty row) */
    val duty = HashMap<Long, LinkedHashMap<Long, JSONObject>>()
}

val ServerState.pages: PagesState get() = part { PagesState() }

private fun Call.store(id: Long): Store = state.stores[id] ?: fail(404, "NOT_FOUND", "门店不存在")

/** The store, when [me] owns it; staff of other stores get 403. */
private fun Call.ownStore(id: Long, me: User): Store = store(id).also { if (it.ownerId != me.id) fail(403, "FORBIDDEN", "无权管理该门店") }

private fun Call.version(expected: Long, actual: Long) { if (expected != actual) fail(409, "VERSION_CONFLICT", "记录已变化，请刷新后核对") }

private fun Call.aiProfile(me: User) = state.pages.aiProfiles.getOrPut(me.id) { AiProfile(me.id) }

private fun Call.aiJson(p: AiProfile): JSONObject {
    val key = "user:${p.userId}"
    return JSONObject().put("profile", JSONObject().put("subjectKey", key).put("preferredTone", p.tone).put("responseLength", p.length)
        .put("memoryEnabled", p.memory).put("learningEnabled", p.learning).put("memoryRevision", p.revision)
        .put("webSearchEnabled", p.web).put("voiceEnabled", p.voice))
        .put("memories", array(p.memories.map { (id, m) ->
            JSONObject().put("id", id).put("subjectKey", key).put("memoryKey", m[0]).put("memoryValue", m[1]).put("source", m[2]).put("updatedAt", m[3])
        }))
        .put("memoryRevision", p.revision)
}

fun ElvozoServer.installPagesRoutes() {
    // Presence: a user shares online statistics only when they allow it; online means an open socket.
    route("GET", "$API/presence/settings") { call ->
        call.ok(JSONObject().put("shareStatistics", state.pages.presenceSharing[call.requireUser().id] == true))
    }
    route("PATCH", "$API/presence/settings") { call ->
        val me = call.requireUser()
        state.pages.presenceSharing[me.id] = call.body.getBoolean("shareStatistics")
        call.ok(JSONObject().put("shareStatistics", state.pages.presenceSharing[me.id]))
    }
    route("GET", "$API/presence/users/{id}") { call ->
        val me = call.requireUser()
        val user = state.user(call.longParam("id")) ?: fail(404, "NOT_FOUND", "用户不存在")
        val sharing = state.pages.presenceSharing[user.id] == true
        val reply = JSONObject().put("userId", user.id).put("sharing", sharing).put("visible", sharing || me.id == user.id)
        val connected = user.id in connectedUsers()
        val now = isoTime(state.now())
        reply.put("online", JSONObject().put("state", if (connected) "online" else "unknown").put("observedAt", if (connected) now else JSONObject.NULL))
            .put("foreground", JSONObject().put("state", "unknown"))
            .put("durations", JSONObject().put("onlineSeconds", 0).put("foregroundSeconds", 0).put("confirmedOfflineSeconds", 0)
                .put("unknownSeconds", 0).put("windowStart", isoTime(user.createdAt)).put("windowEnd", now))
            .put("sessions", JSONObject().put("connectionCount", connectedUsers().count { it == user.id }).put("firstObservedAt", JSONObject.NULL).put("lastObservedAt", JSONObject.NULL))
        call.ok(reply)
    }

    // AI preferences: profile switches, saved memories (each change moves the revision), learning clears.
    route("GET", "$API/ai/profile") { call -> call.ok(call.aiJson(call.aiProfile(call.requireUser()))) }
    route("PATCH", "$API/ai/profile") { call ->
        val p = call.aiProfile(call.requireUser()); val b = call.body
        if (b.has("learningEnabled") && b.getBoolean("learningEnabled") && !b.optBoolean("memoryEnabled", p.memory)) fail(400, "BAD_REQUEST", "关闭偏好参考后也需关闭自动学习")
        if (b.has("memoryEnabled")) p.memory = b.getBoolean("memoryEnabled")
        if (b.has("learningEnabled")) p.learning = b.getBoolean("learningEnabled")
        if (b.has("preferredTone")) p.tone = b.getString("preferredTone")
        if (b.has("responseLength")) p.length = b.getString("responseLength")
        if (b.has("webSearchEnabled")) p.web = b.getBoolean("webSearchEnabled")
        if (b.has("voiceEnabled")) p.voice = b.getBoolean("voiceEnabled")
        call.ok(call.aiJson(p))
    }
    route("POST", "$API/ai/memories") { call ->
        val p = call.aiProfile(call.requireUser()); val b = call.body
        call.version(b.getLong("expectedMemoryRevision"), p.revision)
        p.memories[state.newId("ai-memory")] = arrayOf(b.getString("memoryKey"), b.getString("memoryValue"), "manual", isoTime(state.now()))
        p.revision++
        call.ok(call.aiJson(p))
    }
    route("PATCH", "$API/ai/memories/{id}") { call ->
        val p = call.aiProfile(call.requireUser()); val b = call.body
        val m = p.memories[call.longParam("id")] ?: fail(404, "NOT_FOUND", "偏好不存在")
        call.version(b.getLong("expectedMemoryRevision"), p.revision)
        m[1] = b.getString("memoryValue"); m[2] = "manual"; m[3] = isoTime(state.now()); p.revision++
        call.ok(call.aiJson(p))
    }
    route("DELETE", "$API/ai/memories/{id}") { call ->
        val p = call.aiProfile(call.requireUser())
        p.memories.remove(call.longParam("id")) ?: fail(404, "NOT_FOUND", "偏好不存在")
        p.revision++
        call.ok(call.aiJson(p))
    }
    route("POST", "$API/ai/profile/clear-learning") { call ->
        val p = call.aiProfile(call.requireUser())
        call.version(call.body.getLong("expectedMemoryRevision"), p.revision)
        val derived = p.memories.filterValues { it[2] == "explicit" || it[2] == "inferred" }.keys
        derived.forEach { p.memories.remove(it) }
        p.revision++
        call.ok(call.aiJson(p).put("serverNowMs", state.now()).put("clearedDerivedCount", derived.size)
            .put("retainedManualCount", p.memories.values.count { it[2] == "manual" })
            .put("retainedLegacyCount", p.memories.values.count { it[2] == "legacy" })
            .put("retainedLegacyReason", "来源不明的既有记录保留").put("replayed", false))
    }
    route("POST", "$API/ai/profile/clear") { call ->
        val p = call.aiProfile(call.requireUser()); p.memories.clear(); p.revision++
        call.ok(call.aiJson(p))
    }

    // Store bindings: an invite code (or a link carrying storeInvite=) binds the customer to the store,
    // which then holds a pending allocation in its service groups.
    route("POST", "$API/store-bindings") { call ->
        val me = call.requireUser()
        val input = call.body.optString("input").trim()
        val code = Regex("storeInvite=([A-Za-z0-9]+)").find(input)?.groupValues?.get(1) ?: input
        val store = state.storeByInviteCode(code) ?: fail(404, "INVITE_NOT_FOUND", "邀请码无效或已失效")
        if (store.ownerId == me.id) fail(400, "SELF_BINDING", "不能绑定自己的门店")
        state.bindStore(me.id, store)
        if (state.pages.allocations.values.none { it.storeId == store.id && it.customerUserId == me.id })
            Allocation(state.newId("allocation"), store.id, me.id).also { state.pages.allocations[it.id] = it }
        call.ok(JSONObject().put("storeId", store.id).put("storeName", store.name).put("ownerId", store.ownerId))
    }

    // Store service groups: the owner's own groups sorted into categories; pending customers allocated to them.
    route("GET", "$API/store-service/groups") { call ->
        val store = call.ownStore(call.query("storeId")?.toLongOrNull() ?: 0L, call.actor())
        call.ok(call.array(state.pages.storeGroups[store.id].orEmpty().mapNotNull { (cid, category) ->
            state.chat.conversations[cid]?.let { groupJson(store.id, it, category) }
        }))
    }
    route("POST", "$API/store-service/groups") { call ->
        val store = call.ownStore(call.query("storeId")?.toLongOrNull() ?: 0L, call.actor())
        val group = state.chat.conversations[call.body.getLong("conversationId")]?.takeIf { it.type == "group" && store.ownerId in it.members }
            ?: fail(404, "NOT_FOUND", "群不存在或不属于本店主")
        val category = call.body.getString("category")
        if (category !in setOf("customer", "peer", "resource")) fail(400, "BAD_REQUEST", "分类无效")
        state.pages.storeGroups.getOrPut(store.id) { LinkedHashMap() }[group.id] = category
        call.ok(groupJson(store.id, group, category))
    }
    route("GET", "$API/store-service/allocations") { call ->
        val store = call.ownStore(call.query("storeId")?.toLongOrNull() ?: 0L, call.actor())
        val status = call.query("status")
        call.ok(call.array(state.pages.allocations.values.filter { it.storeId == store.id && (status == null || it.status == status) }.map(::allocationJson)))
    }
    route("POST", "$API/store-service/allocations/{id}/{action}") { call ->
        val me = call.actor()
        val allocation = state.pages.allocations[call.longParam("id")] ?: fail(404, "NOT_FOUND", "待分配记录不存在")
        call.ownStore(allocation.storeId, me)
        if (allocation.status != "pending") fail(409, "ALREADY_HANDLED", "记录已处理")
        when (call.param("action")) {
            "approve" -> {
                val ids = call.body.getJSONArray("groupIds")
                val groups = state.pages.storeGroups[allocation.storeId].orEmpty()
                if (ids.length() == 0 || (0 until ids.length()).any { ids.getLong(it) !in groups }) fail(400, "BAD_REQUEST", "请选择本店已登记的群")
                (0 until ids.length()).forEach { state.chat.conversations[ids.getLong(it)]?.members?.add(allocation.customerUserId) }
                allocation.status = "approved"; allocation.groupIds = ids
            }
            "reject" -> allocation.status = "rejected"
            else -> fail(404, "NOT_FOUND", "接口不存在")
        }
        call.ok(allocationJson(allocation))
    }
}

private fun groupJson(storeId: Long, group: ChatConversation, category: String) = JSONObject().put("storeId", storeId)
    .put("conversationId", group.id).put("category", category).put("title", group.title).put("groupNumber", "G${group.id}")

private fun allocationJson(a: Allocation) = JSONObject().put("id", a.id).put("storeId", a.storeId).put("customerUserId", a.customerUserId)
    .put("status", a.status).put("groupIds", a.groupIds).put("customerNotified", a.status == "approved")
