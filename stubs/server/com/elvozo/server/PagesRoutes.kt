/*
 * SERVER REPLACEMENT, pages area (stand-in): the endpoints of the service, store-staff and
 * private-panel pages (presence, AI preferences, store bindings and service groups, availability,
 * tickets and alerts, workforce, staff evaluations and records, customer insights, governance,
 * help center, acquisition funnel and packages, also one for a studio video task), kept as real state in PagesState and computed from it.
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

/** What a store keeps on one customer: staff notes and tags, accepted observations, open suggestions, versions. */
class CustomerInsight(val storeId: Long, val customerId: Long) {
    var revision = 0L; var learning = true; var notes = ""; var tags = JSONArray()
    val accepted = LinkedHashMap<String, JSONObject>(); val suggestions = LinkedHashMap<String, JSONObject>()
    val ignored = HashSet<String>()
    /** revision → (action, actorId, snapshot of notes, tags and accepted) */
    val versions = LinkedHashMap<Long, Triple<String, Long?, JSONObject>>()
}

class PagesState {
    /** Published documents: key → (title, version, content) */
    val agreements = linkedMapOf(
        "user-agreement" to Triple("用户协议", "2026-01", "一、服务内容\n本应用为门店与顾客提供聊天与服务工具。\n二、账号\n请妥善保管账号与密码。"),
        "privacy-policy" to Triple("隐私政策", "2026-01", "一、我们收集的信息\n手机号、聊天内容与您主动提交的资料。\n二、使用方式\n仅用于提供服务，不出售个人信息。"),
    )
    /** userId → the first private message invited friends receive */
    val greetings = HashMap<Long, String>()
    val presenceSharing = HashMap<Long, Boolean>()
    val aiProfiles = HashMap<Long, AiProfile>()
    /** storeId → (conversationId → category) */
    val storeGroups = HashMap<Long, LinkedHashMap<Long, String>>()
    val allocations = LinkedHashMap<Long, Allocation>()
    val availability = HashMap<Long, JSONObject>()
    /** conversationId → the group bot's settings (the PATCH body as stored) */
    val botSettings = HashMap<Long, JSONObject>()
    /** Group members' requests for a person (id, conversation, source message, requester, category, status, note) */
    val humanRequests = LinkedHashMap<Long, JSONObject>()
    val alerts = LinkedHashMap<Long, JSONObject>()
    /** Staff evaluation reports (the JSON the pages read, without capabilities). */
    val evaluations = LinkedHashMap<Long, JSONObject>()
    /** "storeId:customerId" → a customer's internal summary */
    val insights = HashMap<String, CustomerInsight>()
    /** storeId → (version, staff recall seconds) */
    val recordPolicies = HashMap<Long, Pair<Long, Int>>()
    /** storeId → staff accounts besides the owner */
    val staff = HashMap<Long, MutableSet<Long>>()
    /** storeId → (userId → duty state, declaredAt, note) */
    val duty = HashMap<Long, LinkedHashMap<Long, Triple<String, Long, String>>>()
    /** acquisition channel id → the PNG of its QR code */
    val channelQr = HashMap<String, ByteArray>()
}

fun PagesState.staffOf(store: Store): List<Long> = listOf(store.ownerId) + staff[store.id].orEmpty()

private fun Call.staffStore(id: Long, me: User): Store = store(id).also { if (me.id !in state.pages.staffOf(it)) fail(403, "FORBIDDEN", "无权查看该门店") }

private val closed = setOf("completed", "cancelled", "ignored", "refunded", "closed", "rejected")

internal fun Call.ticketJson(t: ServiceTicket, me: Long): JSONObject {
    val staff = me in state.pages.staffOf(store(t.storeId))
    val h = JSONObject(t.handoff.toString())
    val pending = h.getString("status") == "pending_confirmation"
    val open = t.status !in closed
    h.put("canAccept", pending && h.optLong("targetUserId") == me)
    val caps = JSONObject().put("canReceive", staff && open && t.assignedTo == null)
        .put("canTakeOver", staff && open && !pending && t.assignedTo != null && t.assignedTo != me)
        .put("canProposeHandoff", staff && open && !pending && t.assignedTo == me)
        .put("canAcceptHandoff", pending && h.optLong("targetUserId") == me).put("canDeclineHandoff", pending && h.optLong("targetUserId") == me)
        .put("canWithdrawHandoff", pending && h.optLong("fromUserId") == me)
        .put("canVerifyHandoffProgress", h.getBoolean("verificationRequired") && t.assignedTo == me)
    return JSONObject().put("id", t.id).put("version", t.version).put("storeId", t.storeId).put("conversationId", t.conversationId)
        .put("ticketNumber", "T${t.id}").put("customerName", state.user(t.customerId)?.displayName.orEmpty())
        .put("priority", t.priority).put("channelId", t.conversationId)
        .put("summary", t.summary).put("status", t.status).put("ticketKind", t.kind)
        .put("receptionMessageId", t.receptionMessageId ?: JSONObject.NULL).put("assignedTo", t.assignedTo ?: JSONObject.NULL)
        .put("sourceMessageId", t.sourceMessageId ?: JSONObject.NULL)
        .put("confirmationKind", "none").put("confirmationRevision", 0).put("capabilities", caps).put("handoff", h)
}

private fun Call.ticket(me: User): ServiceTicket {
    val t = state.chat.tickets[longParam("id")] ?: fail(404, "NOT_FOUND", "事项不存在")
    if (me.id != t.customerId) staffStore(t.storeId, me)
    return t
}

private fun Call.changed(t: ServiceTicket) { version(body.getLong("version"), t.version); t.version++ }

private fun Call.person(store: Store, userId: Long): JSONObject {
    val user = state.user(userId)
    val duty = state.pages.duty[store.id]?.get(userId)
    val s = duty?.first ?: "off_duty"
    return JSONObject().put("userId", userId).put("displayName", user?.displayName.orEmpty()).put("role", if (userId == store.ownerId) "owner" else "staff")
        .put("state", s).put("stateSource", if (duty == null) "default" else "declared").put("declaredAt", duty?.let { isoTime(it.second) } ?: JSONObject.NULL)
        .put("availableForNewReception", s == "on_duty").put("autoReply", duty?.third.orEmpty())
}

private fun Call.availabilityConfig(store: Store): JSONObject = state.pages.availability.getOrPut(store.id) {
    JSONObject().put("timeZone", "Asia/Shanghai").put("mode", "duty").put("weeklyHours", JSONArray()).put("version", 1)
        .put("enabled", false).put("replyText", "").put("nextAvailableAt", JSONObject.NULL).put("intervalSeconds", 600)
}

/** Whether the store takes customers now: by duty, by its weekly hours (Asia/Shanghai), or not at all. */
private fun Call.availabilityJson(store: Store, me: User): JSONObject {
    val config = availabilityConfig(store)
    val now = java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(state.now()), java.time.ZoneId.of("Asia/Shanghai"))
    val time = now.toLocalTime().toString().take(5)
    val hours = config.getJSONArray("weeklyHours")
    val inHours = (0 until hours.length()).map { hours.getJSONObject(it) }.any {
        val (start, end) = it.getString("start") to it.getString("end")
        it.getInt("dayOfWeek") == now.dayOfWeek.value && if (start < end) time >= start && time < end else time >= start || time < end
    }
    val onDuty = state.pages.duty[store.id].orEmpty().values.any { it.first == "on_duty" }
    val (code, label) = when (config.getString("mode")) {
        "holiday" -> "holiday" to "放假中"
        "paused" -> "paused" to "暂停接待"
        "scheduled" -> if (inHours) "available" to "营业中" else "outside_hours" to "非营业时间"
        else -> if (onDuty) "available" to "有店员值班" else "no_staff" to "暂无店员值班"
    }
    val owner = store.ownerId == me.id
    return JSONObject().put("storeId", store.id).put("storeName", store.name)
        .put("availability", JSONObject().put("state", code).put("label", label).put("acceptingNewReception", code == "available")
            .put("nextAvailableAt", config.opt("nextAvailableAt")))
        .put("capabilities", JSONObject().put("canConfigure", owner)).apply { if (owner) put("configuration", config) }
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

/** Time with its offset, as the staff pages parse it. */
fun offsetTime(ms: Long): String = isoTime(ms) + "+08:00"

private fun Call.policyJson(store: Store, me: User): JSONObject {
    val (version, seconds) = state.pages.recordPolicies[store.id] ?: (1L to 120)
    val owner = store.ownerId == me.id
    return JSONObject().put("storeId", store.id).put("version", version).put("staffRecallSeconds", seconds)
        .put("staffLocalHideAllowed", false).put("preserveOriginals", true).put("retentionDays", JSONObject.NULL)
        .put("retentionMode", "preserve_no_automatic_expiry").put("queryRangeDays", 90)
        .put("protectedCategories", JSONArray(listOf("payment_claim", "ticket_request")))
        .put("capabilities", JSONObject().put("canManagePolicy", owner).put("canReviewRecords", owner))
}

/** Messages that the store's staff sent in the store's conversations. */
private fun Call.staffMessages(store: Store): List<ChatMessage> {
    val convs = state.chat.conversations.values.filter { it.storeId == store.id }.map { it.id }.toSet()
    val staff = state.pages.staffOf(store)
    return state.chat.messages.filter { it.conversationId in convs && it.senderId in staff }.sortedByDescending { it.id }
}

private fun metric(value: Number?, unit: String, samples: Int, definition: String) = JSONObject().put("value", value ?: JSONObject.NULL)
    .put("unit", unit).put("sampleCount", samples).put("status", if (samples > 0) "measured" else "no_sample").put("definition", definition).put("sourceRefs", JSONArray())

/** The staff member's work in the store, counted from the tickets assigned to them. */
private fun Call.evaluationMetrics(store: Store, staffId: Long): JSONObject {
    val mine = state.chat.tickets.values.filter { it.storeId == store.id && it.assignedTo == staffId }
    val done = mine.count { it.status == "completed" }
    val onDuty = state.pages.duty[store.id]?.get(staffId)?.takeIf { it.first == "on_duty" }?.let { (state.now() - it.second) / 1000 }
    return JSONObject().put("receptions", metric(mine.size, "count", mine.size, "本人接待的事项数"))
        .put("completedTasks", metric(done, "count", mine.size, "本人负责且已完成的事项"))
        .put("onDutySeconds", metric(onDuty, "seconds", if (onDuty == null) 0 else 1, "本人声明在岗的时长"))
        .put("overdueResponsibleTasks", metric(0, "count", mine.size, "本人负责且超期的事项"))
}

private fun periodJson(from: java.time.OffsetDateTime, to: java.time.OffsetDateTime) = JSONObject().put("from", from.toString()).put("to", to.toString())
    .put("seconds", java.time.Duration.between(from, to).seconds).put("timeZone", "Asia/Shanghai")

/** A report as [me] may read it: the owner confirms and reviews, the staff member explains. */
private fun Call.evaluationJson(report: JSONObject, me: Long): JSONObject {
    val owner = store(report.getLong("storeId")).ownerId == me
    val staff = report.getLong("staffUserId") == me
    val status = report.getString("status")
    return JSONObject().put("report", JSONObject(report.toString()).put("capabilities", JSONObject()
        .put("canConfirm", owner && status == "ready").put("canExplain", staff && status == "confirmed")
        .put("canReview", owner && status == "explanation_submitted").put("canViewTeam", owner).put("canReadSources", owner)))
}

private fun insightJson(i: CustomerInsight, owner: Boolean) = JSONObject().put("storeId", i.storeId).put("customerId", i.customerId).put("revision", i.revision)
    .put("learningEnabled", i.learning).put("manual", JSONObject().put("notes", i.notes).put("tags", i.tags))
    .put("acceptedObservations", JSONArray(i.accepted.values)).put("suggestions", JSONArray(i.suggestions.values))
    .put("versions", JSONArray(i.versions.map { (rev, v) -> JSONObject().put("revision", rev).put("action", v.first).put("actorId", v.second ?: JSONObject.NULL).put("createdAt", JSONObject.NULL) }))
    .put("capabilities", JSONObject().put("edit", true).put("learning", owner).put("refresh", true))
    .put("financial", JSONObject().put("available", false))

/** Each change is a new revision, kept so that a version can be restored. */
private fun Call.insightChanged(i: CustomerInsight, action: String, me: User) {
    i.revision++
    i.versions[i.revision] = Triple(action, me.id, JSONObject().put("notes", i.notes).put("tags", JSONArray(i.tags.toString())).put("accepted", JSONArray(i.accepted.values.toList().toString())))
}

private fun Call.insight(me: User): CustomerInsight {
    val store = staffStore(query("storeId")?.toLongOrNull() ?: 0L, me)
    val customer = longParam("customer")
    if (customer !in store.customers && state.chat.conversations.values.none { it.storeId == store.id && it.customerUserId == customer }) fail(404, "NOT_FOUND", "不是本店客户")
    val i = state.pages.insights.getOrPut("${store.id}:$customer") { CustomerInsight(store.id, customer) }
    if (method != "GET") version(body.getLong("expectedRevision"), i.revision)
    return i
}

/** A group member's message asking for a person (what the group bot hands to people). */
fun ServerState.requestHuman(conversationId: Long, sourceMessageId: Long, requesterId: Long, category: String): JSONObject = synchronized(this) {
    JSONObject().put("id", newId("human-request")).put("conversation_id", conversationId).put("source_message_id", sourceMessageId)
        .put("requester_user_id", requesterId).put("category", category).put("status", "open").put("resolution_note", JSONObject.NULL)
        .also { pages.humanRequests[it.getLong("id")] = it }
}

private fun Call.botGroup(me: User): ChatConversation = state.chat.conversations[longParam("cid")]?.takeIf { it.type == "group" && me.id in it.members }
    ?: fail(404, "NOT_FOUND", "群不存在")

private fun Call.botJson(cid: Long): JSONObject {
    val stored = state.pages.botSettings[cid] ?: JSONObject().put("enabled", false).put("allow_internal_ids", false).put("blocked_keywords", JSONArray()).put("answers", JSONArray())
    return JSONObject(stored.toString()).put("conversation_id", cid).put("platform_floor_enforced", true)
        .put("human_pause_active", state.pages.humanRequests.values.any { it.getLong("conversation_id") == cid && it.getString("status") == "open" })
}

/** The owner's promotion package: a store referral link as landing page, its text (copy, else the store's greeting), and a QR of it served once generated. */
private fun Call.acquisitionPackage(me: User, copy: String? = null): JSONObject {
    val store = state.stores.values.firstOrNull { it.ownerId == me.id } ?: fail(404, "NOT_FOUND", "当前账号没有门店")
    val link = state.referralLinks.values.firstOrNull { it.ownerId == me.id && it.storeId == store.id && it.active } ?: state.createReferralLink(me.id, store.id)
    val landing = "https://${header("Host") ?: "${url.host}:${url.port}"}/acquire.html?referralToken=${link.token}"
    val bits = com.google.zxing.qrcode.QRCodeWriter().encode(landing, com.google.zxing.BarcodeFormat.QR_CODE, 512, 512)
    val image = java.awt.image.BufferedImage(512, 512, java.awt.image.BufferedImage.TYPE_BYTE_BINARY)
    for (y in 0 until 512) for (x in 0 until 512) image.setRGB(x, y, if (bits.get(x, y)) 0 else 0xFFFFFF)
    val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    val channel = java.util.UUID.randomUUID().toString(); state.pages.channelQr[channel] = png
    val sha = java.security.MessageDigest.getInstance("SHA-256").digest(png).joinToString("") { "%02x".format(it) }
    return JSONObject().put("ownerId", me.id).put("storeName", store.name).put("landingUrl", landing).put("referralToken", link.token)
        .put("text", "${copy ?: "${store.name}欢迎你：注册后由本店为你服务。"}$landing").put("qrUrl", "$API/store-acquisition/channels/$channel/qr").put("qrSha256", sha)
}

fun ElvozoServer.installPagesRoutes() {
    installServiceRoutes()

    // Published documents (user agreement, privacy policy), readable without signing in.
    route("GET", "$API/public/{key}") { call ->
        val (title, version, content) = state.pages.agreements[call.param("key")] ?: fail(404, "NOT_FOUND", "文档不存在")
        call.ok(JSONObject().put("agreement", JSONObject().put("key", call.param("key")).put("title", title).put("version", version).put("content", content)))
    }

    // Group bot: knowledge answers the group's managers set; members' requests for a person, resolved by people.
    route("GET", "$API/conversations/{cid}/bot-settings") { call -> call.ok(call.botJson(call.botGroup(call.actor()).id)) }
    route("PATCH", "$API/conversations/{cid}/bot-settings") { call ->
        val me = call.actor(); val conv = call.botGroup(me)
        if (!state.group(conv.id).canManage(me.id)) fail(403, "FORBIDDEN", "仅群主或管理员可以设置机器人")
        val b = call.body
        state.pages.botSettings[conv.id] = JSONObject().put("enabled", b.getBoolean("enabled")).put("allow_internal_ids", b.getBoolean("allow_internal_ids"))
            .put("blocked_keywords", b.getJSONArray("blocked_keywords")).put("answers", b.getJSONArray("answers"))
        call.ok(call.botJson(conv.id))
    }
    route("GET", "$API/conversations/{cid}/human-requests") { call ->
        val me = call.actor(); val conv = call.botGroup(me); val manager = state.group(conv.id).canManage(me.id)
        val items = state.pages.humanRequests.values.filter { it.getLong("conversation_id") == conv.id && (manager || it.getLong("requester_user_id") == me.id) }
        call.ok(JSONObject().put("conversation_id", conv.id).put("pending_count", items.count { it.getString("status") == "open" }).put("items", JSONArray(items)))
    }
    route("PATCH", "$API/conversations/{cid}/human-requests/{id}") { call ->
        val me = call.actor(); val conv = call.botGroup(me)
        if (!state.group(conv.id).canManage(me.id)) fail(403, "FORBIDDEN", "仅群主或管理员可以登记")
        val item = state.pages.humanRequests[call.longParam("id")]?.takeIf { it.getLong("conversation_id") == conv.id } ?: fail(404, "NOT_FOUND", "待办不存在")
        val note = call.body.optString("resolution_note").trim()
        if (call.body.optString("status") != "resolved" || note.isEmpty()) fail(400, "BAD_REQUEST", "请填写真人实际处理说明")
        item.put("status", "resolved").put("resolution_note", note)
        call.ok(item)
    }
    installInsightRoutes()
    installGovernanceRoutes()
    installHelpCenterRoutes()
    installPhraseRoutes()

    // Staff evaluations: generated from the staff member's tickets and duty, then confirmed, explained and reviewed by people.
    route("GET", "$API/stores/{sid}/staff-evaluations/capabilities") { call ->
        val me = call.actor(); val store = call.staffStore(call.longParam("sid"), me); val owner = store.ownerId == me.id
        call.ok(JSONObject().put("capabilities", JSONObject().put("canGenerate", owner).put("canViewTeam", owner)).put("serverNowMs", state.now())
            .put("staff", call.array(if (!owner) emptyList() else state.pages.staff[store.id].orEmpty().map {
                JSONObject().put("userId", it).put("displayName", state.user(it)?.displayName.orEmpty()).put("status", "active") })))
    }
    route("GET", "$API/stores/{sid}/staff-evaluations") { call ->
        val me = call.actor(); val store = call.ownStore(call.longParam("sid"), me)
        val staff = call.query("staffUserId")?.toLongOrNull()
        call.ok(JSONObject().put("capabilities", JSONObject().put("canGenerate", true).put("canViewTeam", true)).put("serverNowMs", state.now())
            .put("nextBeforeId", JSONObject.NULL).put("reports", call.array(state.pages.evaluations.values.reversed()
                .filter { it.getLong("storeId") == store.id && (staff == null || it.getLong("staffUserId") == staff) }
                .map { call.evaluationJson(it, me.id).getJSONObject("report") })))
    }
    route("GET", "$API/my-staff-evaluations") { call ->
        val me = call.requireUser()
        call.ok(JSONObject().put("serverNowMs", state.now()).put("nextBeforeId", JSONObject.NULL).put("reports", call.array(state.pages.evaluations.values.reversed()
            .filter { it.getLong("staffUserId") == me.id }.map { call.evaluationJson(it, me.id).getJSONObject("report").apply {
                getJSONObject("capabilities").put("canViewTeam", false).put("canReadSources", false) } })))
    }
    route("GET", "$API/stores/{sid}/staff-evaluations/{id}") { call ->
        val me = call.actor(); val store = call.ownStore(call.longParam("sid"), me)
        val report = state.pages.evaluations[call.longParam("id")]?.takeIf { it.getLong("storeId") == store.id } ?: fail(404, "NOT_FOUND", "评价不存在")
        call.ok(call.evaluationJson(report, me.id))
    }
    route("GET", "$API/my-staff-evaluations/{id}") { call ->
        val me = call.requireUser()
        val report = state.pages.evaluations[call.longParam("id")]?.takeIf { it.getLong("staffUserId") == me.id } ?: fail(404, "NOT_FOUND", "评价不存在")
        call.ok(call.evaluationJson(report, me.id).apply { getJSONObject("report").getJSONObject("capabilities").put("canViewTeam", false).put("canReadSources", false) })
    }
    route("POST", "$API/stores/{sid}/staff-evaluations") { call ->
        val me = call.actor(); val store = call.ownStore(call.longParam("sid"), me); val b = call.body
        val staffId = b.getLong("staffUserId")
        if (staffId !in state.pages.staff[store.id].orEmpty()) fail(404, "NOT_FOUND", "该员工不在本店")
        val from = java.time.OffsetDateTime.parse(b.getString("from")); val to = java.time.OffsetDateTime.parse(b.getString("to"))
        val seconds = java.time.Duration.between(from, to).seconds
        if (seconds !in 1..7_948_800 || to.toInstant().toEpochMilli() > state.now()) fail(400, "BAD_REQUEST", "请选择不超过92天、截止不晚于当前时间的期间")
        val metrics = call.evaluationMetrics(store, staffId)
        val receptions = metrics.getJSONObject("receptions").getInt("value")
        val known = minOf(seconds, metrics.getJSONObject("onDutySeconds").optLong("value"))
        val score = if (receptions >= 5) metrics.getJSONObject("completedTasks").getInt("value") * 100 / receptions else null
        val id = state.newId("evaluation")
        val report = JSONObject().put("id", id).put("storeId", store.id).put("staffUserId", staffId).put("staffDisplayName", state.user(staffId)?.displayName.orEmpty())
            .put("version", 1).put("status", "ready").put("period", periodJson(from, to)).put("metrics", metrics).put("score", score ?: JSONObject.NULL)
            .put("comparison", JSONObject().put("period", periodJson(from.minusSeconds(seconds), from)).put("metrics", JSONObject())
                .put("delta", JSONObject().put("status", "not_comparable")).put("score", JSONObject.NULL))
            .put("coverage", JSONObject().put("knownSeconds", known).put("unknownSeconds", seconds - known)).put("exclusions", JSONArray())
            .put("aiSuggestion", JSONObject().put("engine", "local_rules").put("model", JSONObject.NULL)
                .put("text", if (score == null) "样本不足，不评分" else "完成率 $score%")).put("events", JSONArray())
        state.pages.evaluations[id] = report
        call.ok(call.evaluationJson(report, me.id))
    }
    route("POST", "$API/stores/{sid}/staff-evaluations/{id}/{action}") { call ->
        val me = call.actor(); val store = call.ownStore(call.longParam("sid"), me); val b = call.body
        val report = state.pages.evaluations[call.longParam("id")]?.takeIf { it.getLong("storeId") == store.id } ?: fail(404, "NOT_FOUND", "评价不存在")
        call.version(b.getLong("version"), report.getLong("version"))
        if (b.optString("reason").isBlank()) fail(400, "BAD_REQUEST", "请填写理由")
        val entry = JSONObject().put("decision", b.getString("decision")).put("reason", b.getString("reason")).put("score", b.opt("score") ?: JSONObject.NULL).put("actorUserId", me.id)
        when (call.param("action")) {
            "confirm" -> if (report.getString("status") != "ready") fail(409, "CONFLICT", "评价已确认") else report.put("status", "confirmed").put("ownerDecision", entry)
            "reviews" -> if (report.getString("status") != "explanation_submitted") fail(409, "CONFLICT", "尚无员工说明") else report.put("status", "reviewed").put("review", entry)
            else -> fail(404, "NOT_FOUND", "接口不存在")
        }
        report.put("version", report.getLong("version") + 1)
        call.ok(call.evaluationJson(report, me.id))
    }
    route("POST", "$API/my-staff-evaluations/{id}/explanations") { call ->
        val me = call.requireUser(); val b = call.body
        val report = state.pages.evaluations[call.longParam("id")]?.takeIf { it.getLong("staffUserId") == me.id } ?: fail(404, "NOT_FOUND", "评价不存在")
        call.version(b.getLong("version"), report.getLong("version"))
        if (report.getString("status") != "confirmed" || b.optString("text").isBlank()) fail(409, "CONFLICT", "当前不能提交说明")
        report.put("status", "explanation_submitted").put("staffExplanation", JSONObject().put("text", b.getString("text"))).put("version", report.getLong("version") + 1)
        call.ok(call.evaluationJson(report, me.id))
    }

    // Staff work records: the store's recall window, and what staff sent, kept as sent.
    route("GET", "$API/stores/{sid}/staff-record-policy") { call ->
        val me = call.actor(); call.ok(call.policyJson(call.staffStore(call.longParam("sid"), me), me))
    }
    route("PATCH", "$API/stores/{sid}/staff-record-policy") { call ->
        val me = call.actor(); val store = call.ownStore(call.longParam("sid"), me)
        val (version, _) = state.pages.recordPolicies[store.id] ?: (1L to 120)
        call.version(call.body.getLong("version"), version)
        val seconds = call.body.getInt("staffRecallSeconds")
        if (seconds !in 0..600) fail(400, "BAD_REQUEST", "撤回时限需为0—600秒")
        state.pages.recordPolicies[store.id] = version + 1 to seconds
        call.ok(call.policyJson(store, me))
    }
    route("GET", "$API/stores/{sid}/staff-records") { call ->
        val me = call.actor(); val store = call.ownStore(call.longParam("sid"), me)
        val staff = call.query("staffUserId")?.toLongOrNull(); val before = call.query("beforeId")?.toLongOrNull() ?: Long.MAX_VALUE
        val limit = call.query("limit")?.toIntOrNull() ?: 20
        val rows = call.staffMessages(store).filter { it.id < before && (staff == null || it.senderId == staff) }
        val shown = rows.take(limit)
        call.ok(JSONObject().put("capabilities", JSONObject().put("canReviewRecords", true)).put("hasMore", rows.size > limit)
            .put("nextBeforeId", if (rows.size > limit) shown.last().id else JSONObject.NULL)
            .put("items", call.array(shown.map {
                JSONObject().put("messageId", it.id).put("conversationId", it.conversationId).put("senderUserId", it.senderId).put("version", it.version)
                    .put("createdAt", offsetTime(it.createdAt)).put("originalCoverage", "full").put("summary", it.content.take(60))
                    .put("categories", JSONArray()).put("recalled", it.recalledBy != null)
            })))
    }
    route("GET", "$API/stores/{sid}/staff-records/{mid}") { call ->
        val me = call.actor(); val store = call.ownStore(call.longParam("sid"), me)
        val m = call.staffMessages(store).firstOrNull { it.id == call.longParam("mid") } ?: fail(404, "NOT_FOUND", "工作存证不存在")
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(m.content.toByteArray()).joinToString("") { "%02x".format(it) }
        call.ok(JSONObject().put("storeId", store.id).put("messageId", m.id).put("conversationId", m.conversationId).put("senderUserId", m.senderId)
            .put("version", m.version).put("createdAt", offsetTime(m.createdAt)).put("originalCoverage", "full")
            .put("capabilities", JSONObject().put("canReviewRecords", true))
            .put("versions", call.array(listOf(JSONObject().put("revision", 1).put("content", m.content).put("type", m.type).put("contentSha256", sha)
                .put("createdAt", offsetTime(m.createdAt)).put("attachmentAvailable", false))))
            .put("actions", call.array(listOfNotNull(m.recalledBy?.let { JSONObject().put("action", "recall").put("actorUserId", it).put("createdAt", offsetTime(m.createdAt)) }))))
    }

    // Presence: a user shares online statistics only when they allow it; online means an open socket. The
    // durations come from the user's socket sessions: online while one is open, confirmed
    // offline from a session's close until the next opens, unknown otherwise (after a failure, or before any),
    // within the asked window (7d, 30d, all). The app reports no foreground time the server keeps.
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
        val at = state.now()
        val now = isoTime(at)
        val days = call.query("window")?.removeSuffix("d")?.toLongOrNull()
        val from = if (days == null) user.createdAt else maxOf(user.createdAt, at - days * 86_400_000)
        val sessions = connections.filter { it.userId == user.id }.sortedBy { it.openedAt }
        var online = 0L; var offline = 0L; var covered = from; var closed = false
        for (session in sessions) {
            val start = maxOf(session.openedAt, from); val end = minOf(session.closedAt ?: at, at)
            if (start > covered && closed) offline += start - covered
            if (end > covered) { online += end - maxOf(start, covered); covered = end; closed = session.closed }
        }
        if (covered < at && closed) offline += at - covered
        val lastClose = sessions.mapNotNull { it.closedAt }.maxOrNull()
        reply.put("online", JSONObject().put("state", if (connected) "online" else if (closed) "offline" else "unknown")
            .put("observedAt", if (connected) now else if (closed) isoTime(lastClose!!) else JSONObject.NULL))
            .put("foreground", JSONObject().put("state", "unknown"))
            .put("durations", JSONObject().put("onlineSeconds", online / 1000).put("foregroundSeconds", 0).put("confirmedOfflineSeconds", offline / 1000)
                .put("unknownSeconds", (at - from - online - offline).coerceAtLeast(0) / 1000).put("windowStart", isoTime(from)).put("windowEnd", now))
            .put("sessions", JSONObject().put("connectionCount", connectedUsers().count { it == user.id })
                .put("firstObservedAt", sessions.firstOrNull()?.let { isoTime(it.openedAt) } ?: JSONObject.NULL)
                .put("lastObservedAt", if (connected) now else lastClose?.let(::isoTime) ?: JSONObject.NULL))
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
    route("DELETE", "$API/ai/history") { call ->
        val removed = state.ai.conversations.remove(call.requireUser().id)?.size ?: 0
        call.ok(JSONObject().put("deletedCount", removed))
    }
    route("POST", "$API/ai/profile/clear") { call ->
        val p = call.aiProfile(call.requireUser()); p.memories.clear(); p.revision++
        call.ok(call.aiJson(p))
    }

    // Acquisition funnel of the owner's store: customers bound, profiled, received and allocated into its groups.
    route("GET", "$API/store-acquisition/funnel") { call ->
        val me = call.actor()
        val store = state.stores.values.firstOrNull { it.ownerId == me.id } ?: fail(404, "NOT_FOUND", "当前账号没有门店")
        val received = state.chat.tickets.values.filter { it.storeId == store.id && it.assignedTo != null }.map { it.customerId }.toSet()
        call.ok(JSONObject().put("ownerId", me.id).put("storeId", store.id).put("storeName", store.name).put("metrics", JSONObject()
            .put("exposure", 0).put("click", 0).put("registered", store.customers.size)
            .put("profiled", state.pages.insights.keys.count { it.startsWith("${store.id}:") })
            .put("reception", received.size)
            .put("locked", state.pages.allocations.values.count { it.storeId == store.id && it.status == "approved" })))
    }

    route("POST", "$API/store-acquisition/tool-package") { call -> call.ok(call.acquisitionPackage(call.actor())) }
    // The same package for one of the caller's studio video tasks: the task's copy leads the text.
    route("POST", "/marketing-reborn/api/acquisition-package") { call ->
        val me = call.requireUser()
        val task = state.studio.tasks[call.body.optString("jobId")]?.takeIf { it.ownerId == me.id } ?: fail(404, "NOT_FOUND", "任务不存在")
        call.json(call.acquisitionPackage(me, task.request.optJSONObject("settings")?.optString("source")?.takeIf { it.isNotBlank() }?.let { "$it\n" }))
    }
    route("GET", "$API/store-acquisition/channels/{id}/qr") { call ->
        call.requireUser(); call.bytes(state.pages.channelQr[call.param("id")] ?: fail(404, "NOT_FOUND", "二维码不存在"), "image/png")
    }

    // Sharing rewards: points for each user registered through one of the caller's referral links.
    route("GET", "$API/account/sharing-rewards") { call ->
        val me = call.requireUser(); val perInvite = 10L
        val link = state.referralLinks.values.firstOrNull { it.ownerId == me.id && it.storeId == null && it.active } ?: state.createReferralLink(me.id)
        val invitees = state.referralLinks.values.filter { it.ownerId == me.id }.flatMap { it.registeredUserIds }.mapNotNull { state.user(it) }.sortedBy { it.createdAt }
        val month = isoTime(state.now()).take(7)
        val records = invitees.mapIndexed { i, u -> JSONObject().put("inviteeName", u.displayName).put("points", perInvite).put("balanceAfter", perInvite * (i + 1)).put("createdAt", isoTime(u.createdAt)) }
        call.ok(JSONObject().put("referralCode", link.token).put("pointsPerInvite", perInvite).put("pointsPer100Yuan", 0).put("unit", "积分").put("recordLimit", 20)
            .put("summary", JSONObject().put("rewardedInvites", invitees.size).put("totalPoints", perInvite * invitees.size).put("monthPoints", perInvite * invitees.count { isoTime(it.createdAt).startsWith(month) }))
            .put("records", call.array(records.reversed().take(20))))
    }

    // Invitations: the user's own platform referral link, who registered through it, and the greeting they receive.
    route("GET", "$API/invitations/me") { call ->
        val me = call.requireUser()
        val link = state.referralLinks.values.firstOrNull { it.ownerId == me.id && it.storeId == null } ?: state.createReferralLink(me.id)
        val origin = call.url.scheme + "://" + call.url.host + ":" + call.url.port
        call.ok(JSONObject().put("code", link.token).put("link", "$origin/business.html?referralToken=${link.token}")
            .put("invitedCount", link.registeredUserIds.size).put("qualifiedAmountCents", 0).put("thresholdAmountCents", 50_000)
            .put("rewardDays", 30).put("rewardGranted", false).put("rewardBaseOwned", false).put("rewardActive", false)
            .put("registrationGreeting", JSONObject().put("text", state.pages.greetings[me.id] ?: "你好，我是${me.displayName}，欢迎加入彩枢汇。").put("maxLength", 500))
            .put("records", call.array(link.registeredUserIds.mapNotNull { state.user(it) }.map {
                JSONObject().put("displayName", it.displayName).put("phoneMasked", it.phone?.let { p -> p.take(3) + "****" + p.takeLast(4) } ?: "")
                    .put("invitedAt", isoTime(it.createdAt))
            })))
    }
    route("PUT", "$API/invitations/me/greeting") { call ->
        val me = call.requireUser(); val text = call.body.optString("text").trim()
        if (text.length > 500) fail(400, "BAD_REQUEST", "问候语最多500字")
        if (text.isEmpty()) state.pages.greetings.remove(me.id) else state.pages.greetings[me.id] = text
        call.ok(JSONObject().put("text", text))
    }

    // Store bindings: an invite code (or a link carrying storeInvite=) binds the customer to the store,
    // which then holds a pending allocation in its service groups.
    route("POST", "$API/store-bindings") { call ->
        val me = call.requireUser()
        val input = call.body.optString("input").ifBlank { call.body.optString("inviteCode") }.trim()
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

/** Availability, tickets, alerts and the workforce of a store. */
private fun ElvozoServer.installServiceRoutes() {
    route("GET", "$API/stores/{sid}/service-availability") { call ->
        val me = call.actor(); call.ok(call.availabilityJson(call.staffStore(call.longParam("sid"), me), me))
    }
    route("GET", "$API/store-service/conversations/{cid}/availability") { call ->
        val me = call.actor()
        val conv = state.chat.conversations[call.longParam("cid")]?.takeIf { me.id in it.members } ?: fail(404, "NOT_FOUND", "会话不存在")
        call.ok(call.availabilityJson(call.store(conv.storeId ?: fail(404, "NOT_FOUND", "不是门店会话")), me))
    }
    route("PATCH", "$API/stores/{sid}/service-availability") { call ->
        val me = call.actor(); val store = call.ownStore(call.longParam("sid"), me)
        val config = call.availabilityConfig(store); val b = call.body
        call.version(b.getLong("expectedVersion"), config.getLong("version"))
        if (b.getLong("intervalSeconds") !in 60L..86400L) fail(400, "BAD_REQUEST", "回复间隔无效")
        listOf("enabled", "mode", "replyText", "weeklyHours", "nextAvailableAt", "intervalSeconds").forEach { config.put(it, b.get(it)) }
        config.put("version", config.getLong("version") + 1)
        call.ok(call.availabilityJson(store, me))
    }

    route("POST", "$API/store-service/conversations/{cid}/tasks") { call ->
        val me = call.actor()
        val conv = state.chat.conversations[call.longParam("cid")] ?: fail(404, "NOT_FOUND", "会话不存在")
        val store = call.staffStore(conv.storeId ?: fail(404, "NOT_FOUND", "不是门店会话"), me)
        val note = call.body.getString("note").trim()
        if (note.isEmpty()) fail(400, "BAD_REQUEST", "请填写事项说明")
        val t = ServiceTicket(state.newId("ticket"), conv.id, store.id, conv.customerUserId ?: 0L, note, call.body.getString("kind"))
        t.sourceMessageId = call.body.optLong("sourceMessageId").takeIf { it > 0 }
        state.chat.tickets[t.id] = t
        val alert = state.newId("alert")
        state.pages.alerts[alert] = JSONObject().put("id", alert).put("storeId", store.id).put("ticketId", t.id).put("stage", "reminder")
            .put("createdAtMs", state.now()).put("ackAtMs", JSONObject.NULL).put("deliveryState", "delivered")
        call.ok(JSONObject().put("ticket", call.ticketJson(t, me.id)))
    }
    route("GET", "$API/my-service-tickets/{id}") { call ->
        val me = call.requireUser(); val t = call.ticket(me)
        if (t.customerId != me.id) fail(404, "NOT_FOUND", "事项不存在")
        call.ok(JSONObject().put("ticket", call.ticketJson(t, me.id)))
    }
    route("GET", "$API/store-operations/tickets/{id}") { call ->
        val me = call.actor(); val t = call.ticket(me); call.staffStore(t.storeId, me)
        call.ok(JSONObject().put("ticket", call.ticketJson(t, me.id)))
    }
    // The store's tickets under the list's filters ("all" or absent lets every ticket through); a ticket's channel is its conversation.
    route("GET", "$API/store-operations/tickets") { call ->
        val me = call.actor(); val store = call.staffStore(call.query("storeId")?.toLongOrNull() ?: 0L, me)
        fun filter(key: String) = call.query(key)?.takeIf { it != "all" }
        val (status, priority, assigned, channel) = listOf(filter("status"), filter("priority"), filter("assigned"), filter("channelId"))
        val shown = state.chat.tickets.values.filter {
            it.storeId == store.id && (status == null || it.status == status) && (priority == null || it.priority == priority) &&
                (channel == null || it.conversationId.toString() == channel) &&
                when (assigned) { "mine" -> it.assignedTo == me.id; "unassigned" -> it.assignedTo == null; else -> true }
        }
        call.ok(JSONObject().put("tickets", call.array(shown.map { call.ticketJson(it, me.id) })))
    }
    route("POST", "$API/store-operations/tickets/{id}/takeover") { call ->
        val me = call.actor(); val t = call.ticket(me); call.staffStore(t.storeId, me)
        if (t.assignedTo == null || t.assignedTo == me.id) fail(409, "CONFLICT", "事项无需接手")
        call.changed(t); t.assignedTo = me.id
        t.handoff = JSONObject().put("status", "none").put("version", t.version).put("verificationRequired", true)
        call.ok(JSONObject().put("ticket", call.ticketJson(t, me.id)))
    }
    route("POST", "$API/store-operations/tickets/{id}/handoff") { call ->
        val me = call.actor(); val t = call.ticket(me); val store = call.staffStore(t.storeId, me)
        val target = call.body.getLong("targetUserId")
        if (t.assignedTo != me.id || target !in state.pages.staffOf(store) || target == me.id) fail(403, "FORBIDDEN", "无权转交该事项")
        call.changed(t)
        t.handoff = JSONObject().put("status", "pending_confirmation").put("targetUserId", target).put("fromUserId", me.id).put("version", t.version)
            .put("note", call.body.optString("note")).put("handlingState", call.body.getString("handlingState")).put("verificationRequired", false)
        push(target, JSONObject().put("type", "store-handoff-request").put("storeId", store.id).put("ticketId", t.id)
            .put("handoffVersion", t.version).put("conversationId", t.conversationId))
        call.ok(JSONObject().put("handoffStatus", "pending_confirmation").put("ticket", call.ticketJson(t, me.id)))
    }
    route("POST", "$API/store-operations/tickets/{id}/handoff/{action}") { call ->
        val me = call.actor(); val t = call.ticket(me); call.staffStore(t.storeId, me)
        val h = t.handoff; val action = call.param("action")
        val outcome = when (action) {
            "accept", "decline" -> if (h.optString("status") != "pending_confirmation" || h.optLong("targetUserId") != me.id) fail(403, "FORBIDDEN", "不是转交给你的事项") else if (action == "accept") "accepted" else "declined"
            "withdraw" -> if (h.optString("status") != "pending_confirmation" || h.optLong("fromUserId") != me.id) fail(403, "FORBIDDEN", "只能撤回自己发起的转交") else "withdrawn"
            "verify" -> if (!h.optBoolean("verificationRequired") || t.assignedTo != me.id) fail(409, "CONFLICT", "无需核对") else "verified"
            else -> fail(404, "NOT_FOUND", "接口不存在")
        }
        call.changed(t)
        if (action == "accept") t.assignedTo = me.id
        val verify = action == "accept" && h.optString("handlingState") == "needs_verification"
        t.handoff = JSONObject().put("status", "none").put("version", t.version).put("verificationRequired", verify)
            .put("handlingState", if (action == "verify") call.body.getString("handlingState") else h.optString("handlingState"))
        call.ok(JSONObject().put("handoffStatus", outcome).put("ticket", call.ticketJson(t, me.id)))
    }

    route("GET", "$API/stores/{sid}/task-alerts") { call ->
        val me = call.actor(); val store = call.staffStore(call.longParam("sid"), me)
        val before = call.query("beforeId")?.toLongOrNull() ?: Long.MAX_VALUE
        val limit = call.query("limit")?.toIntOrNull() ?: 30
        val all = state.pages.alerts.values.filter { it.getLong("storeId") == store.id }
        val page = all.filter { it.getLong("id") < before }.sortedByDescending { it.getLong("id") }
        val shown = page.take(limit).map { JSONObject(it.toString()).put("capabilities", JSONObject().put("canAcknowledge", true)) }
        call.ok(JSONObject().put("storeId", store.id).put("unreadCount", all.count { it.isNull("ackAtMs") }).put("serverNowMs", state.now())
            .put("nextCursor", if (page.size > limit) shown.last().getLong("id") else JSONObject.NULL).put("alerts", call.array(shown)))
    }
    route("POST", "$API/stores/{sid}/task-alerts/{id}/ack") { call ->
        val me = call.actor(); val store = call.staffStore(call.longParam("sid"), me)
        val alert = state.pages.alerts[call.longParam("id")]?.takeIf { it.getLong("storeId") == store.id } ?: fail(404, "NOT_FOUND", "提醒不存在")
        if (alert.isNull("ackAtMs")) alert.put("ackAtMs", state.now())
        call.ok(JSONObject().put("alert", alert))
    }

    route("GET", "$API/stores/{sid}/workforce") { call ->
        val me = call.actor(); val store = call.staffStore(call.longParam("sid"), me)
        val pending = state.chat.tickets.values.filter { it.storeId == store.id && it.handoff.optString("status") == "pending_confirmation" }
        call.ok(JSONObject().put("storeId", store.id).put("people", call.array(state.pages.staffOf(store).map { call.person(store, it) }))
            .put("handoffs", call.array(pending.map { JSONObject().put("ticketId", it.id).put("assignedTo", it.assignedTo ?: JSONObject.NULL)
                .put("status", it.status).put("handoff", call.ticketJson(it, me.id).getJSONObject("handoff")) }))
            .put("permissionCatalog", JSONArray()).put("capabilities", JSONObject().put("canSetOwnDuty", true)))
    }
    route("PATCH", "$API/stores/{sid}/workforce/me") { call ->
        val me = call.actor(); val store = call.staffStore(call.longParam("sid"), me)
        val next = call.body.getString("state")
        if (next !in setOf("on_duty", "break", "off_duty", "holiday", "stopped")) fail(400, "BAD_REQUEST", "值班状态无效")
        state.pages.duty.getOrPut(store.id) { LinkedHashMap() }[me.id] = Triple(next, state.now(), call.body.optString("note"))
        val unfinished = state.chat.tickets.values.count { it.storeId == store.id && it.assignedTo == me.id && it.status !in closed }
        call.ok(JSONObject().put("person", call.person(store, me.id)).put("unfinishedCount", unfinished).put("handoffRequired", next != "on_duty" && unfinished > 0))
    }
}

/** Customer insights: staff notes, and preferences the customer stated in the store's conversations, suggested for staff to confirm. */
private fun ElvozoServer.installInsightRoutes() {
    val base = "$API/store-customer-insights"
    fun Call.reply(i: CustomerInsight, me: User) = ok(insightJson(i, store(i.storeId).ownerId == me.id))
    route("GET", "$base/by-conversation/{cid}") { call ->
        val me = call.actor(); val store = call.staffStore(call.query("storeId")?.toLongOrNull() ?: 0L, me)
        val conv = state.chat.conversations[call.longParam("cid")]?.takeIf { it.storeId == store.id } ?: fail(404, "NOT_FOUND", "不是本店会话")
        val customer = conv.customerUserId ?: fail(404, "NOT_FOUND", "会话没有客户")
        call.reply(state.pages.insights.getOrPut("${store.id}:$customer") { CustomerInsight(store.id, customer) }, me)
    }
    route("GET", "$base/{customer}") { call -> val me = call.actor(); call.reply(call.insight(me), me) }
    route("PATCH", "$base/{customer}/manual") { call ->
        val me = call.actor(); val i = call.insight(me)
        if (call.body.has("notes")) i.notes = call.body.getString("notes")
        if (call.body.has("tags")) i.tags = call.body.getJSONArray("tags")
        call.insightChanged(i, "manual", me); call.reply(i, me)
    }
    route("PATCH", "$base/{customer}/learning") { call ->
        val me = call.actor(); val i = call.insight(me)
        if (call.store(i.storeId).ownerId != me.id) fail(403, "FORBIDDEN", "仅店主可设置摘要学习")
        i.learning = call.body.getBoolean("enabled"); call.insightChanged(i, "learning", me); call.reply(i, me)
    }
    route("POST", "$base/{customer}/refresh") { call ->
        val me = call.actor(); val i = call.insight(me)
        if (!i.learning) fail(409, "LEARNING_DISABLED", "摘要学习已关闭")
        val convs = state.chat.conversations.values.filter { it.storeId == i.storeId && it.customerUserId == i.customerId }.map { it.id }.toSet()
        state.chat.messages.filter { it.conversationId in convs && it.senderId == i.customerId && it.type == "text" && it.recalledBy == null }
            .filter { Regex("喜欢|希望|不要|习惯|请").containsMatchIn(it.content) }.forEach {
                val key = "message-${it.id}"
                if (key !in i.accepted && key !in i.ignored) i.suggestions[key] = JSONObject().put("key", key).put("kind", "explicit_preference").put("value", it.content)
                    .put("source", JSONObject().put("conversationId", it.conversationId).put("messageId", it.id).put("createdAt", isoTime(it.createdAt))).put("observedAt", isoTime(state.now()))
            }
        call.insightChanged(i, "refresh", me); call.reply(i, me)
    }
    route("POST", "$base/{customer}/suggestions/{key}/{action}") { call ->
        val me = call.actor(); val i = call.insight(me)
        val item = i.suggestions.remove(call.param("key")) ?: fail(404, "NOT_FOUND", "建议不存在")
        when (call.param("action")) {
            "accept" -> i.accepted[item.getString("key")] = item.apply { if (call.body.has("value")) put("value", call.body.getString("value")) }
            else -> i.ignored += item.getString("key")
        }
        call.insightChanged(i, call.param("action"), me); call.reply(i, me)
    }
    route("DELETE", "$base/{customer}/observations/{key}") { call ->
        val me = call.actor(); val i = call.insight(me)
        i.accepted.remove(call.param("key")) ?: fail(404, "NOT_FOUND", "观察不存在")
        call.insightChanged(i, "remove", me); call.reply(i, me)
    }
    route("POST", "$base/{customer}/versions/{rev}/restore") { call ->
        val me = call.actor(); val i = call.insight(me)
        val snap = i.versions[call.longParam("rev")]?.third ?: fail(404, "NOT_FOUND", "版本不存在")
        i.notes = snap.getString("notes"); i.tags = snap.getJSONArray("tags")
        i.accepted.clear(); snap.getJSONArray("accepted").let { a -> (0 until a.length()).forEach { i.accepted[a.getJSONObject(it).getString("key")] = a.getJSONObject(it) } }
        call.insightChanged(i, "restore", me); call.reply(i, me)
    }
}
