/*
 * SERVER REPLACEMENT, pages area (stand-in): platform governance and the help center. A report names an account or a
 * group; it opens a case against that target, which people decide (a platform admin, or a test
 * through decideGovernanceCase); the restricted target sees the decided case and may appeal it.
 */
package com.elvozo.server

import org.json.JSONArray
import org.json.JSONObject

private const val GOV = "/api/business/governance"

class GovernanceCase(val id: Long, val reportId: Long, val reporterId: Long, val target: JSONObject, val ruleKey: String, val title: String, val text: String, val createdAt: Long) {
    var version = 1L
    var status = "pending"
    var decision: String? = null
    var publicReason: String? = null
    var appealId: Long? = null
    var claimedBy: Long? = null
}

class GovernanceAppeal(val id: Long, val caseId: Long, val authorId: Long, val text: String) {
    var version = 1L
    var status = "pending"
    val messages = JSONArray()
}

class GovernanceState {
    val cases = LinkedHashMap<Long, GovernanceCase>()
    val appeals = LinkedHashMap<Long, GovernanceAppeal>()
    val helpRequests = LinkedHashMap<Long, HelpRequest>()
    /** restricted-account session token → (userId, expiry) */
    val appealSessions = HashMap<String, Pair<Long, Long>>()
}

val ServerState.governance: GovernanceState get() = part { GovernanceState() }

val governanceRules = listOf("fraud" to "诈骗或虚假中奖", "contact" to "站外引流", "abuse" to "辱骂骚扰")

/** A person deciding a case (the review screens' part): restrict the target, or take no action. */
fun ServerState.decideGovernanceCase(caseId: Long, decision: String, publicReason: String) = synchronized(this) {
    val case = governance.cases.getValue(caseId)
    case.status = "decided"; case.decision = decision; case.publicReason = publicReason; case.version++
}

private fun page(items: List<JSONObject>) = JSONObject().put("items", JSONArray(items)).put("nextBeforeId", JSONObject.NULL).put("hasMore", false)

private fun GovernanceCase.targetId() = target.getLong("id")

private fun Call.caseJson(c: GovernanceCase, me: Long): JSONObject {
    val restricted = c.decision == "restrict" && appeal(c)?.status != "accepted"
    return JSONObject().put("id", c.id).put("caseVersion", c.version).put("targetRevision", 1).put("status", c.status)
        .put("decision", c.decision ?: JSONObject.NULL).put("target", c.target).put("ruleKey", c.ruleKey).put("publicReason", c.publicReason ?: JSONObject.NULL)
        .put("restrictedAt", if (c.decision == "restrict") isoTime(c.createdAt) else JSONObject.NULL).put("restrictionType", if (c.decision == "restrict") "account" else JSONObject.NULL)
        .put("restrictionStatus", if (c.decision == "restrict") (if (restricted) "active" else "released") else JSONObject.NULL)
        .put("effectiveState", if (restricted) "restricted" else "available").put("hasOtherRestrictions", false).put("requiresLogin", false)
        .put("appeal", c.appealId?.let { JSONObject().put("id", it) } ?: JSONObject.NULL).put("serviceRestoration", JSONObject.NULL).put("publicEvidence", JSONArray())
        .put("capabilities", JSONObject().put("canAppeal", c.decision == "restrict" && c.appealId == null && c.targetId() == me))
}

private fun Call.appeal(c: GovernanceCase) = c.appealId?.let { state.governance.appeals[it] }

/** The account a restricted-account session was opened for (X-Help-Appeal-Token), or 401. */
fun Call.appealUser(): User {
    val (userId, expires) = state.governance.appealSessions[header("X-Help-Appeal-Token") ?: ""] ?: fail(401, "APPEAL_SESSION_INVALID", "申诉会话无效，请重新验证本人密码")
    if (expires <= state.now()) fail(401, "APPEAL_SESSION_EXPIRED", "申诉会话已到期")
    return state.user(userId) ?: fail(401, "APPEAL_SESSION_INVALID", "申诉会话无效")
}

fun ElvozoServer.installGovernanceRoutes() {
    // A restricted account proves itself with its existing password; the session only reaches its own cases and appeals.
    route("POST", "/api/business/help-center/restricted-session") { call ->
        val user = state.userByLogin(call.body.optString("phone").ifBlank { call.body.optString("username") }.trim())?.takeIf { state.checkPassword(it, call.body.optString("password")) }
            ?: fail(401, "INVALID_CREDENTIALS", "手机号或密码不正确")
        val token = "ha_" + state.randomHex(22).take(43)
        val expires = state.now() + 30 * 60_000L
        state.governance.appealSessions[token] = user.id to expires
        call.ok(JSONObject().put("authenticationMethod", "existing_password").put("smsAvailable", false).put("appealToken", token)
            .put("expiresAt", java.time.Instant.ofEpochMilli(expires).toString())
            .put("capabilities", JSONObject().put("canReadBusiness", false).put("canReview", false).put("canCreateAppeal", true).put("canListOwnAppeals", true))
            .put("allowedAudiences", JSONArray(listOf("account_appeal"))).put("categories", JSONArray(listOf(JSONObject().put("key", "account").put("label", "账号与登录"))))
            .put("stores", JSONArray()).put("limits", JSONObject().put("maxImages", 6)))
    }
    route("DELETE", "/api/business/help-center/restricted-session") { call ->
        state.governance.appealSessions.remove(call.header("X-Help-Appeal-Token") ?: "")
        call.ok(JSONObject().put("revoked", true))
    }
    // Review by platform admins: claim a case, then decide it with a public reason.
    fun Call.reviewer(): User = requireUser().also { if (it.role != "system_admin") fail(403, "FORBIDDEN", "仅平台审核人员可以处理") }
    fun Call.reviewJson(c: GovernanceCase, me: Long): JSONObject = caseJson(c, me).put("reporter", JSONObject().put("userId", c.reporterId))
        .put("internalReason", JSONObject.NULL).put("evidence", JSONArray())
        .apply { getJSONObject("capabilities").put("canDecide", c.claimedBy == me && c.status != "decided").put("canAssign", false) }
    route("GET", "$GOV/review/cases") { call ->
        val me = call.reviewer()
        call.ok(page(state.governance.cases.values.filter { it.status != "decided" }.map {
            JSONObject().put("id", it.id).put("caseVersion", it.version).put("status", it.status).put("target", it.target).put("ruleKey", it.ruleKey)
                .put("title", it.title).put("claimed", it.claimedBy != null).put("claimedByMe", it.claimedBy == me.id).put("createdAt", isoTime(it.createdAt))
        }))
    }
    route("GET", "$GOV/review/cases/{id}") { call ->
        val me = call.reviewer()
        call.ok(call.reviewJson(state.governance.cases[call.longParam("id")] ?: fail(404, "NOT_FOUND", "案件不存在"), me.id))
    }
    route("POST", "$GOV/review/cases/{id}/{action}") { call ->
        val me = call.reviewer(); val b = call.body
        val case = state.governance.cases[call.longParam("id")] ?: fail(404, "NOT_FOUND", "案件不存在")
        if (b.getLong("caseVersion") != case.version) fail(409, "VERSION_CONFLICT", "记录已变化，请刷新后核对")
        when (call.param("action")) {
            "claim" -> if (case.claimedBy != null) fail(409, "CONFLICT", "案件已被认领") else { case.claimedBy = me.id; case.status = "processing"; case.version++ }
            "decision" -> {
                if (case.claimedBy != me.id || case.status == "decided") fail(403, "FORBIDDEN", "请先认领本案")
                if (b.optString("publicReason").isBlank() || b.optString("decision") !in setOf("restrict", "no_action")) fail(400, "BAD_REQUEST", "请填写公开理由")
                state.decideGovernanceCase(case.id, b.getString("decision"), b.getString("publicReason"))
            }
            else -> fail(404, "NOT_FOUND", "接口不存在")
        }
        call.ok(call.reviewJson(case, me.id))
    }
    ownGovernanceRoutes("$GOV/me") { it.requireUser() }
    ownGovernanceRoutes("$GOV/appeal") { it.appealUser() }
    route("GET", "$GOV/appeal/capabilities") { call -> call.ok(call.governanceCapabilities(call.appealUser())) }
    route("GET", "$GOV/capabilities") { call -> call.ok(call.governanceCapabilities(call.requireUser())) }
    route("POST", "$GOV/me/reports") { call ->
        val me = call.requireUser(); val b = call.body
        val target = b.getJSONObject("target"); val number = target.getString("number").trim()
        val found = when (target.getString("type")) {
            "user" -> state.users.values.firstOrNull { it.elvozoId == number || it.id.toString() == number }?.let { JSONObject().put("type", "user").put("id", it.id).put("name", it.displayName).put("number", it.elvozoId ?: it.id.toString()) }
            else -> state.chat.conversations[number.removePrefix("G").toLongOrNull() ?: 0L]?.takeIf { it.type == "group" }?.let { JSONObject().put("type", "group").put("id", it.id).put("name", it.title).put("number", "G${it.id}") }
        } ?: fail(404, "TARGET_NOT_FOUND", "未找到被举报的账号或群")
        if (b.getString("ruleKey") !in governanceRules.map { it.first } || b.getString("title").isBlank() || b.getString("text").isBlank()) fail(400, "BAD_REQUEST", "请完整填写举报")
        val case = GovernanceCase(state.newId("governance-case"), state.newId("governance-report"), me.id, found, b.getString("ruleKey"), b.getString("title"), b.getString("text"), state.now())
        state.governance.cases[case.id] = case
        call.ok(reportJson(case))
    }
    route("GET", "$GOV/me/reports") { call ->
        val me = call.requireUser()
        call.ok(page(state.governance.cases.values.filter { it.reporterId == me.id }.reversed().map(::reportJson)))
    }
    route("GET", "$GOV/me/reports/{id}") { call ->
        val me = call.requireUser()
        call.ok(reportJson(state.governance.cases.values.firstOrNull { it.reportId == call.longParam("id") && it.reporterId == me.id } ?: fail(404, "NOT_FOUND", "举报不存在")))
    }
}

private fun Call.governanceCapabilities(me: User): JSONObject {
    val admin = me.role == "system_admin"
    return JSONObject().put("enabled", true).put("actor", JSONObject().put("userId", me.id).put("displayName", me.displayName).put("restricted", me.status == "restricted"))
        .put("canReport", true).put("canReview", admin).put("canDecide", admin).put("isPlatformAdmin", admin).put("canListOwnCases", true).put("canCreateAppeal", true)
        .put("rules", JSONArray(governanceRules.map { JSONObject().put("key", it.first).put("label", it.second) }))
        .put("limits", JSONObject().put("maxSources", 20).put("maxImages", 6).put("maxImageBytes", 5_000_000).put("maxPixels", 40_000_000).put("maxPageSize", 50))
}

/** The cases decided against the caller and their appeals, under the signed-in path or the restricted-session path. */
private fun ElvozoServer.ownGovernanceRoutes(base: String, who: (Call) -> User) {
    route("GET", "$base/cases") { call ->
        val me = who(call)
        call.ok(page(state.governance.cases.values.filter { it.targetId() == me.id && it.status == "decided" }.map { call.caseJson(it, me.id) }))
    }
    route("GET", "$base/cases/{id}") { call ->
        val me = who(call)
        call.ok(call.caseJson(state.governance.cases[call.longParam("id")]?.takeIf { it.targetId() == me.id && it.status == "decided" } ?: fail(404, "NOT_FOUND", "处置不存在"), me.id))
    }
    route("POST", "$base/cases/{id}/appeals") { call ->
        val me = who(call); val b = call.body
        val case = state.governance.cases[call.longParam("id")]?.takeIf { it.targetId() == me.id } ?: fail(404, "NOT_FOUND", "处置不存在")
        if (b.getLong("caseVersion") != case.version) fail(409, "VERSION_CONFLICT", "记录已变化，请刷新后核对")
        if (case.appealId != null || case.decision != "restrict") fail(409, "CONFLICT", "本案不能再申诉")
        if (b.getString("text").isBlank()) fail(400, "BAD_REQUEST", "请填写申诉说明")
        val appeal = GovernanceAppeal(state.newId("governance-appeal"), case.id, me.id, b.getString("text"))
        state.governance.appeals[appeal.id] = appeal; case.appealId = appeal.id
        call.ok(call.appealJson(appeal, me.id))
    }
    route("GET", "$base/appeals/{id}") { call ->
        val me = who(call)
        call.ok(call.appealJson(state.governance.appeals[call.longParam("id")]?.takeIf { it.authorId == me.id } ?: fail(404, "NOT_FOUND", "申诉不存在"), me.id))
    }
}

private fun reportJson(c: GovernanceCase) = JSONObject().put("id", c.reportId).put("reportVersion", 1).put("status", c.status).put("title", c.title).put("text", c.text)
    .put("target", c.target).put("ruleKey", c.ruleKey).put("createdAt", isoTime(c.createdAt)).put("updatedAt", isoTime(c.createdAt))
    .put("caseStatus", c.status).put("caseDecision", c.decision ?: JSONObject.NULL).put("evidence", JSONArray())
    .put("capabilities", JSONObject().put("canUploadEvidence", false).put("canRemoveEvidence", false))

private fun Call.appealJson(a: GovernanceAppeal, me: Long): JSONObject {
    val case = state.governance.cases.getValue(a.caseId)
    return JSONObject().put("id", a.id).put("caseId", a.caseId).put("appealVersion", a.version).put("caseVersion", case.version).put("targetRevision", 1)
        .put("status", a.status).put("decision", JSONObject.NULL).put("text", a.text).put("publicReason", JSONObject.NULL).put("messages", a.messages)
        .put("evidence", JSONArray()).put("case", caseJson(case, me)).put("serviceRestoration", JSONObject.NULL)
        .put("capabilities", JSONObject().put("canReply", a.status == "pending").put("canUploadEvidence", false).put("canRemoveEvidence", false))
}

/** A private help request to the platform, with the requester's and reviewers' messages. */
class HelpRequest(val id: Long, val requesterId: Long, val audience: String, val category: String, val title: String, val text: String, val storeId: Long?) {
    var version = 1L
    var status = "pending"
    val messages = JSONArray()
}

val ServerState.helpRequests: LinkedHashMap<Long, HelpRequest> get() = governance.helpRequests

private const val HELP = "/api/business/help-center"

private val helpCategories = listOf("account" to "账号与登录", "payment" to "付款与出票", "service" to "门店服务")

private fun HelpRequest.json() = JSONObject().put("id", id).put("version", version).put("title", title).put("status", status).put("text", text)
    .put("audience", audience).put("category", category).put("storeId", storeId ?: JSONObject.NULL)
    .put("capabilities", JSONObject().put("canReply", status in setOf("pending", "processing", "waiting_requester"))
        .put("canWithdraw", status in setOf("pending", "processing", "waiting_requester")).put("canReopen", status in setOf("resolved", "rejected")))

fun ElvozoServer.installHelpCenterRoutes() {
    route("GET", "$HELP/capabilities") { call ->
        val me = call.requireUser()
        val stores = state.stores.values.filter { it.ownerId == me.id || me.id in it.customers }
        call.ok(JSONObject().put("entryLabel", "帮助中心").put("canCreate", true).put("canListOwn", true).put("canReview", false)
            .put("allowedAudiences", JSONArray(listOf("customer_help", "account_appeal") + if (stores.any { it.ownerId == me.id }) listOf("store_support") else emptyList()))
            .put("categories", JSONArray(helpCategories.map { JSONObject().put("key", it.first).put("label", it.second) }))
            .put("stores", JSONArray(stores.map { JSONObject().put("id", it.id).put("name", it.name).put("canSupport", it.ownerId == me.id).put("canAppeal", it.ownerId == me.id) }))
            .put("limits", JSONObject().put("maxSources", 5).put("maxImages", 6)))
    }
    helpRoutes(HELP) { it.requireUser() }
    helpRoutes("$HELP/appeal") { it.appealUser() }
}

/** A requester's own help requests, under the signed-in path or the restricted-session path. */
private fun ElvozoServer.helpRoutes(base: String, who: (Call) -> User) {
    route("POST", "$base/create") { call ->
        val me = who(call); val b = call.body
        if (!b.optBoolean("evidenceConsent")) fail(400, "CONSENT_REQUIRED", "请确认仅提交你选择的内容")
        if (b.getString("title").isBlank() || b.getString("text").isBlank()) fail(400, "BAD_REQUEST", "请填写标题和说明")
        if (b.getString("category") !in helpCategories.map { it.first }) fail(400, "BAD_REQUEST", "申请类别无效")
        val store = b.getJSONObject("context").optLong("storeId").takeIf { it > 0 }
        val request = HelpRequest(state.newId("help"), me.id, b.getString("audience"), b.getString("category"), b.getString("title"), b.getString("text"), store)
        state.helpRequests[request.id] = request
        call.ok(JSONObject().put("request", request.json()))
    }
    route("GET", "$base/requests") { call ->
        val me = who(call)
        call.ok(JSONObject().put("items", JSONArray(state.helpRequests.values.filter { it.requesterId == me.id }.reversed().map { it.json() }))
            .put("hasMore", false).put("nextCursor", JSONObject.NULL))
    }
    fun Call.own(): HelpRequest = state.helpRequests[longParam("id")]?.takeIf { it.requesterId == who(this).id } ?: fail(404, "NOT_FOUND", "申请不存在")
    route("GET", "$base/requests/{id}") { call -> call.ok(JSONObject().put("request", call.own().json())) }
    route("GET", "$base/requests/{id}/messages") { call ->
        call.ok(JSONObject().put("items", call.own().messages).put("hasMore", false).put("nextCursor", JSONObject.NULL))
    }
    route("POST", "$base/requests/{id}/{action}") { call ->
        val me = who(call); val request = call.own(); val b = call.body
        if (b.getLong("expectedVersion") != request.version) fail(409, "VERSION_CONFLICT", "记录已变化，请刷新后核对")
        when (call.param("action")) {
            "messages" -> if (request.json().getJSONObject("capabilities").getBoolean("canReply")) request.messages.put(JSONObject().put("id", state.newId("help-message"))
                .put("requestId", request.id).put("displayName", me.displayName).put("text", b.getString("text")).put("createdAt", isoTime(state.now()))) else fail(409, "CONFLICT", "当前不能补充说明")
            "withdraw" -> request.status = "withdrawn"
            "reopen" -> if (request.status in setOf("resolved", "rejected")) request.status = "pending" else fail(409, "CONFLICT", "当前不能重新核实")
            else -> fail(404, "NOT_FOUND", "接口不存在")
        }
        request.version++
        call.ok(JSONObject().put("request", request.json()))
    }
}
