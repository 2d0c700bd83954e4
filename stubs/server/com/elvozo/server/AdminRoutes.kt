/*
 * SERVER REPLACEMENT: the platform back office that NativeAdminActivity's screens call. Every admin
 * endpoint answers only an active, real system_admin (403 otherwise). State: what the console keeps
 * of each account (roles, category, permissions and grants, growth points, simulated-identity and
 * marketing grants), the registration blacklist, V7 account openings with their costs, the
 * product edition and AI service configuration, advertisement slots, video background templates,
 * professional knowledge/information and AI-answer feedback, learning content with its media
 * assets (single-form or multipart uploads to the storage URLs it hands out), and store-owner
 * verification applications (ServerState.submitMerchantVerification; approval creates the store),
 * collected Douyin source videos (ServerState.addDouyinVideo) that can be withdrawn (their cloud content
 * analysis is not available here), and the group directory over the chat area's group conversations,
 * whose dissolution the console records (the chat area does not read it yet). Also the owner side of
 * stores (activation, owner lifecycle, the reset of a customer's store bindings), the test-data
 * cleanup of group buys, and the governance queues: violations, user feedback, data requests and
 * permission applications (a test files the last three through ServerState.fileAdminItem), the
 * moderation and social settings (kept and returned; no other area reads them yet) and the feature
 * pricing in growth points and coins. Not here: the store list (the store area's).
 */
package com.elvozo.server

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every route here sits under this prefix; the console's own endpoints add /admin (ADMIN), while
 * the users, growth-point, merchant-verification, compliance and moderation endpoints use the bare
 * prefix.
 */
private const val API = "/api/business"
private const val ADMIN = "$API/admin"
/**
 * The valid primary roles; applyAccount rejects any other role and also filters the optional
 * extra-roles array against this list.
 */
private val ROLES = listOf("user", "recommender", "salesperson", "owner", "system_admin")
/**
 * Product editions by key with their display names; the edition PATCH accepts only these keys, and
 * the default in AdminState must stay one of them because the GET looks its name up with getValue.
 */
private val EDITIONS = linkedMapOf("welfare" to "福彩版", "sports" to "体彩版", "jingcai" to "竞彩版", "sports-full" to "体彩全套版", "dual" to "双彩版")
/**
 * The three member features a V7 account opening can grant; they are also appended to PERMISSIONS,
 * so they appear in the permission catalog and in feature pricing.
 */
private val V7_FEATURES = linkedMapOf("lottery.ssq.member" to "双色球会员", "lottery.dlt.member" to "大乐透会员", "lottery.fc3d.member" to "福彩3D会员")
/** V7 phone-edition prices in cents by days; the desktop edition costs twice as much. */
private val V7_PRICES = linkedMapOf(30 to 3_000L, 90 to 8_000L, 365 to 28_800L)
/**
 * Ten keys in all: seven base permissions followed by the three V7 features, in that order, which
 * the catalog and feature-pricing lists follow; account forms and permission applications reject
 * keys outside this map.
 */
private val PERMISSIONS = linkedMapOf(
    "chat.basic" to "基础聊天", "recommendation.publish" to "发布推荐", "store.service" to "门店客服",
    "store.manage" to "门店管理", "marketing.video" to "营销视频", "lottery.ssq.chart" to "双色球走势",
    "lottery.dlt.chart" to "大乐透走势",
) + V7_FEATURES
/**
 * The permissions reported while a profile has no explicit list (AdminProfile.permissions is
 * null); an approved permission application also starts from these before adding its key.
 * system_admin gets every key.
 */
private val ROLE_DEFAULTS = mapOf(
    "user" to listOf("chat.basic"),
    "recommender" to listOf("chat.basic", "recommendation.publish"),
    "salesperson" to listOf("chat.basic", "store.service"),
    "owner" to listOf("chat.basic", "store.service", "store.manage", "marketing.video"),
    "system_admin" to PERMISSIONS.keys.toList(),
)
/**
 * The seven evidence files an application must carry before approval; merchantJson reports one
 * has-flag per key.
 */
private val EVIDENCE = listOf("identity", "license", "portrait", "interior", "storefront", "terminal", "video")

/** What the console keeps of one account beside the core User. */
class AdminProfile {
    // Extra roles beside User.role; applyAccount clears and refills this whenever a role is
    // submitted, keeping the primary role out of it.
    val roles = LinkedHashSet<String>()
    var userCategory = "general"
    // null means the account follows ROLE_DEFAULTS for its current role; once an account form or
    // an approved application sets a list, the list no longer follows role changes.
    var permissions: List<String>? = null
    // Dated grant records with a source: "account" for the account form (replaced as a group on
    // each permissions submit), "v7-<edition>" for openings and "application" for approved
    // applications, these last two only appended.
    val permissionGrants = ArrayList<JSONObject>()
    // The adjust route keeps this at zero or above.
    var growthPoints = 0L
    var identitiesEnabled = false
    // Kept as the text the form sent (a blank or null value becomes null), not parsed as a time.
    var identitiesExpireAt: String? = null
    /** Simulated (operating) identity id → whether its grant is active. */
    val identityGrants = LinkedHashMap<Long, Boolean>()
    // Appended by the marketing-access POST; a revoke marks the record "revoked" and keeps it in
    // the list.
    val marketingGrants = ArrayList<JSONObject>()
}

/** A store-owner verification: the applicant's fields, the evidence files, and the review. */
class MerchantApplication(val userId: Long, val fields: JSONObject, val files: Map<String, ByteArray>, val submittedAt: Long) {
    /**
     * Moves from "pending" to "approved" or "rejected"; the review route refuses any application
     * that is no longer pending.
     */
    var status = "pending"
    var reviewNote = ""
    var reviewedAt: Long? = null
}

/** A learning media upload: the ticket it was given and the bytes that reached storage. */
class MediaAsset(val id: String, val productId: Long, val kind: String, val name: String, val mime: String, val size: Long) {
    /**
     * "PENDING" until the complete route checks the stored bytes and sets "READY"; only READY
     * assets can be attached to a course or downloaded.
     */
    var status = "PENDING"
    /**
     * Fixed for the asset's life, so a refreshed ticket reuses it; storage checks it as a form
     * field for a single upload and as the token query parameter for parts.
     */
    val token: String = java.util.UUID.randomUUID().toString()
    /**
     * Stays 0 until the first ticket, so storage rejects uploads made before one; each ticket
     * moves it to 15 minutes after the current time.
     */
    var expiresAt = 0L
    /** Part number → (offset, size); empty for a single-form upload. */
    val plan = LinkedHashMap<Int, Pair<Long, Long>>()
    /**
     * The bytes of each part as PUT to storage, by part number; a repeated PUT replaces the part,
     * and complete joins them in number order.
     */
    val received = HashMap<Int, ByteArray>()
    /**
     * The whole file: set by the single-form storage POST, or assembled from the received parts by
     * complete.
     */
    var bytes: ByteArray? = null
}

/**
 * All console state, shared by the four route groups below and by the ServerState helpers that
 * seed applications, videos and queue items.
 */
class AdminState {
    /**
     * Filled lazily by profile(), so any account the console looks at gets a profile with
     * defaults.
     */
    val profiles = HashMap<Long, AdminProfile>()
    /**
     * Entries {id, phone, phoneMasked, reason, status, createdAt}, added when an account is
     * deleted; an active entry blocks creating an account with that phone until it is lifted.
     */
    val blacklist = ArrayList<JSONObject>()
    /**
     * Openings in creation order; the listing reverses them to show the newest first, and cost
     * records are appended to each opening's own costs array.
     */
    val openings = ArrayList<JSONObject>()
    /** requestId → what it already recorded, so a repeated submit is answered, not applied again. */
    val requests = HashMap<String, JSONObject>()
    /**
     * Must be a key of EDITIONS.
     */
    var edition = "dual"
    /**
     * Echoed by pricesJson; a grant request has to send this number back or gets PRICE_CHANGED.
     */
    var priceRevision = 1
    /**
     * The API key is kept apart in aiKey, so this object can be returned to the console as it is.
     */
    val ai: JSONObject = JSONObject().put("enabled", false).put("endpoint", "").put("model", "")
    /**
     * null means no key; the AI PATCH sets it from a non-blank apiKey and clears it on clearKey.
     */
    var aiKey: String? = null
    /**
     * Two fixed slots; the PATCH can change their values but cannot add slots or keys.
     */
    val advertisements = linkedMapOf(
        "home-banner" to slot("home-banner", "首页横幅"),
        "chat-top" to slot("chat-top", "聊天页顶部"),
    )
    /**
     * Template metadata and video bytes share the template id; DELETE removes both.
     */
    val templates = LinkedHashMap<Long, JSONObject>()
    val templateFiles = HashMap<Long, ByteArray>()
    val knowledge = LinkedHashMap<Long, JSONObject>()
    val information = LinkedHashMap<Long, JSONObject>()
    val feedback = LinkedHashMap<Long, JSONObject>()
    val products = LinkedHashMap<Long, JSONObject>()
    val assets = HashMap<String, MediaAsset>()
    /**
     * One application per user: a new submission for the same user replaces the earlier one.
     */
    val merchantApplications = LinkedHashMap<Long, MerchantApplication>()
    val douyinVideos = LinkedHashMap<String, JSONObject>()
    /** Group conversation id → its dissolution (archivedAt, reason, operatorId). */
    val dissolvedGroups = HashMap<Long, JSONObject>()
    val douyinFiles = HashMap<String, ByteArray>()
    /** Governance queues by id: {id, userId, status, reviewNote, createdAt} and the fields each was filed with. */
    val violations = LinkedHashMap<Long, JSONObject>()
    val userFeedback = LinkedHashMap<Long, JSONObject>()
    val dataRequests = LinkedHashMap<Long, JSONObject>()
    val permissionApplications = LinkedHashMap<Long, JSONObject>()
    val moderationSettings: JSONObject = JSONObject().put("reviewFirstPublication", false).put("reviewEdits", true)
    val socialSettings: JSONObject = JSONObject().put("friendRequestsEnabled", true).put("groupMemberLimit", 500)
    /** Feature key → its price (the console's NativeAdminPricing body, with featureKey). */
    val pricing = LinkedHashMap<String, JSONObject>()
    /** Uploads larger than this get a multipart ticket of parts this size (a test may lower both). */
    var multipartThresholdBytes = 8L * 1024 * 1024
    var partSizeBytes = 5L * 1024 * 1024

    /**
     * Creates and stores an empty profile on first lookup, so read-only routes add profiles too.
     */
    fun profile(user: User): AdminProfile = profiles.getOrPut(user.id) { AdminProfile() }

    /**
     * Sets every key that a PATCH may later change, because the advertisement PATCH copies only
     * keys the slot already has.
     */
    private fun slot(key: String, label: String) = JSONObject().put("key", key).put("label", label).put("enabled", false)
        .put("text", "").put("linkUrl", "").put("fontColor", "#f4f8fa").put("backgroundEnabled", true)
        .put("backgroundColor", "#12232b").put("speedLevel", 26).put("startsAt", JSONObject.NULL)
        .put("endsAt", JSONObject.NULL).put("imageData", "")
}

/**
 * The console's state as a part of ServerState; the routes and seeding helpers all reach it
 * through this property.
 */
val ServerState.admin: AdminState get() = part { AdminState() }

/** A verification application as the applicant would submit it; files are keyed like EVIDENCE. */
fun ServerState.submitMerchantVerification(userId: Long, fields: JSONObject, files: Map<String, ByteArray>): MerchantApplication =
    synchronized(this) {
        // Kotlin's require throws IllegalArgumentException for an unknown user instead of
        // answering an HTTP error.
        require(user(userId) != null) { "no user $userId" }
        // Stored under the user id, replacing any earlier application from that user, with
        // submittedAt taken from the server clock.
        MerchantApplication(userId, fields, files, now()).also { admin.merchantApplications[userId] = it }
    }

/** A source video as the collector stores it: not analysed, ready to show, at revision 1. */
fun ServerState.addDouyinVideo(title: String, authorName: String, bytes: ByteArray): JSONObject = synchronized(this) {
    // A random id that also keys the video bytes and forms the file URL built by douyinItem.
    val id = randomHex(8)
    admin.douyinFiles[id] = bytes
    // Revision 1 is the value the withdraw route expects first as expectedRevision.
    JSONObject().put("id", id).put("title", title).put("authorName", authorName).put("externalVideoId", "dy-$id")
        .put("status", "READY").put("revision", 1).put("colorTag", "").put("formatTags", JSONArray()).put("sceneTags", JSONArray())
        .also { admin.douyinVideos[id] = it }
}

/** An item of one of the governance queues (feedback, data requests, permission applications), filed as [userId]'s. */
fun ServerState.fileAdminItem(queue: MutableMap<Long, JSONObject>, userId: Long, fields: JSONObject): JSONObject = synchronized(this) {
    // As in submitMerchantVerification, an unknown user fails with IllegalArgumentException.
    require(user(userId) != null) { "no user $userId" }
    // Writes id, owner, "pending" status, an empty note and the creation time into the caller's
    // own fields object and stores that same object, so later writes to it show in the queue.
    fields.put("id", newId("admin-item")).put("userId", userId).put("status", "pending").put("reviewNote", "").put("createdAt", isoTime(now()))
        .also { queue[it.getLong("id")] = it }
}

/**
 * Every console route calls this first: the caller must be a system_admin, active and a real (not
 * simulated) identity, otherwise 403. It returns the admin for routes that record the operator or
 * guard the admin's own account.
 */
private fun Call.admin(): User {
    val user = requireUser()
    if (user.role != "system_admin" || user.status != "active" || user.identityKind != "real") {
        fail(403, "FORBIDDEN", "仅有效的真实最高管理员可以操作平台后台")
    }
    return user
}

/**
 * Resolves a target account: simulated identities and deleted accounts answer 404, which keeps
 * them out of every route that takes a user id through this.
 */
private fun Call.account(id: Long): User =
    state.user(id)?.takeIf { it.identityKind == "real" && it.status != "deleted" } ?: fail(404, "NOT_FOUND", "账号不存在")

/**
 * Absent keys and JSON null read as "", the value is trimmed, then checked for presence when
 * required and for length: with max 11, " 13800000000 " passes as 11 characters, a 12-digit value
 * fails.
 */
private fun Call.input(key: String, max: Int, label: String, required: Boolean = true): String {
    val value = if (body.isNull(key)) "" else body.optString(key).trim()
    if (required && value.isEmpty()) fail(400, "VALIDATION_ERROR", "请填写$label")
    if (value.length > max) fail(400, "VALIDATION_ERROR", "${label}不能超过${max}字")
    return value
}

/** Yuan as the forms send them ("12.50"), in cents. */
private fun cents(value: Any?, label: String): Long =
    value?.toString()?.trim()?.toBigDecimalOrNull()?.takeIf { it.signum() >= 0 && it.scale() <= 2 }
        ?.movePointRight(2)?.toLong() ?: fail(400, "VALIDATION_ERROR", "${label}金额无效")

/**
 * Formats cents as yuan with two decimals: 1250 gives "12.50" and 5 gives "0.05".
 */
private fun yuan(cents: Long) = "%d.%02d".format(cents / 100, cents % 100)

/**
 * Keeps the first three and last four characters: "13812345678" becomes "138****5678"; null stays
 * null.
 */
private fun masked(phone: String?) = phone?.let { it.take(3) + "****" + it.takeLast(4) }

/**
 * Extends userJson with the console's fields: roles list the primary role first and the extra
 * roles after it without duplicates, permissions fall back to the role defaults, coins are
 * reported as 0, and an unknown lotteryVersion is shown as its raw key.
 */
private fun ServerState.adminUserJson(user: User): JSONObject {
    val profile = admin.profile(user)
    val roles = (listOf(user.role) + profile.roles).distinct()
    return userJson(user).put("roles", JSONArray(roles)).put("userCategory", profile.userCategory)
        .put("permissions", JSONArray(profile.permissions ?: ROLE_DEFAULTS[user.role].orEmpty()))
        .put("permissionGrants", JSONArray(profile.permissionGrants)).put("growthPoints", profile.growthPoints)
        .put("coins", 0).put("createdAt", isoTime(user.createdAt))
        .put("lotteryVersionLabel", mapOf("welfare" to "福彩", "sports" to "体彩", "dual" to "双彩")[user.lotteryVersion] ?: user.lotteryVersion)
}

/** Applies the account form's role, category, version, status and permission fields. */
private fun Call.applyAccount(user: User, me: User) {
    // Each field group applies only when its key is in the body, so a PATCH may send any subset;
    // POST users runs the same code after creating the account.
    val profile = state.admin.profile(user)
    // A submitted role replaces the primary role and rebuilds the extra roles from the optional
    // roles array, keeping only valid roles other than the new primary one.
    if (body.has("role")) {
        val role = body.getString("role")
        if (role !in ROLES) fail(400, "VALIDATION_ERROR", "请选择有效角色")
        // The caller cannot take system_admin away from their own account, so their own form
        // cannot lock them out of the console.
        if (user.id == me.id && role != "system_admin") fail(400, "SELF_PROTECTED", "不能取消自己的最高管理员身份")
        user.role = role
        profile.roles.clear()
        body.optJSONArray("roles")?.let { array -> (0 until array.length()).map(array::getString).filter { it in ROLES && it != role }.forEach(profile.roles::add) }
    }
    if (body.has("userCategory")) profile.userCategory = body.getString("userCategory")
    if (body.has("lotteryVersion")) user.lotteryVersion = body.getString("lotteryVersion").takeIf { it in setOf("welfare", "sports", "dual") }
        ?: fail(400, "VALIDATION_ERROR", "彩票版本无效")
    if (body.has("status")) {
        val status = body.getString("status")
        if (status !in setOf("active", "suspended", "disabled")) fail(400, "VALIDATION_ERROR", "账号状态无效")
        if (user.id == me.id && status != "active") fail(400, "SELF_PROTECTED", "不能禁封自己的账号")
        // Sessions are revoked only on the move out of active; changing between suspended and
        // disabled revokes nothing more.
        if (status != "active" && user.status == "active") state.revokeSessions(user.id, "ACCOUNT_DISABLED", "账号已被暂停或禁封")
        user.status = status
    }
    // An array replaces the explicit list wholesale, so an empty array leaves no permissions
    // rather than the defaults; an unknown key fails before anything is written.
    body.optJSONArray("permissions")?.let { array ->
        val keys = (0 until array.length()).map(array::getString)
        keys.firstOrNull { it !in PERMISSIONS }?.let { fail(400, "VALIDATION_ERROR", "未知权限：$it") }
        profile.permissions = keys
        // A missing, null or blank startsAt means now; a missing expiresAt is stored as JSON null,
        // an open-ended grant.
        val startsAt = body.optString("startsAt").takeUnless { body.isNull("startsAt") || it.isBlank() } ?: isoTime(state.now())
        val expiresAt = body.optString("expiresAt").takeUnless { body.isNull("expiresAt") || it.isBlank() }
        // Only grants from this form are replaced; V7 and application grants stay.
        profile.permissionGrants.removeAll { it.optString("source") == "account" }
        keys.forEach { key ->
            profile.permissionGrants += JSONObject().put("key", key).put("status", "active").put("source", "account")
                .put("startsAt", startsAt).put("expiresAt", expiresAt ?: JSONObject.NULL)
        }
    }
}

/**
 * Registers the four route groups; each registers its routes with a method and a path pattern.
 */
fun ElvozoServer.installAdminRoutes() {
    installAdminAccountRoutes()
    installAdminContentRoutes()
    installAdminMediaRoutes()
    installAdminGovernanceRoutes()
}

private fun ElvozoServer.installAdminAccountRoutes() {
    // Totals count only real, non-deleted accounts, except the WeChat and QQ figures, which count
    // social links by their key prefix.
    route("GET", "$ADMIN/overview") { call ->
        call.admin()
        val accounts = state.users.values.filter { it.identityKind == "real" && it.status != "deleted" }
        val totals = JSONObject().put("users", accounts.size).put("activeUsers", accounts.count { it.status == "active" })
            .put("phoneVerified", accounts.count { it.phone != null })
            .put("wechatBound", state.socialLinks.count { it.key.startsWith("wechat:") })
            .put("qqBound", state.socialLinks.count { it.key.startsWith("qq:") })
            .put("pendingProducts", state.admin.products.values.count { it.optString("status") == "pending" })
            .put("pendingRecommendations", state.reco.recommendations.values.count { it.status == "pending" && !it.archived })
            .put("confirmedViolations", state.admin.violations.values.count { it.getString("status") == "confirmed" })
            .put("pendingDataRequests", state.admin.dataRequests.values.count { it.getString("status") == "pending" })
            .put("growthPoints", accounts.sumOf { state.admin.profile(it).growthPoints }).put("coins", 0)
        val ai = state.admin.ai
        // AI counts as configured only with enabled set, a non-blank endpoint and a stored key;
        // SMS, WeChat, QQ and payment are reported as not configured without any check.
        val aiConfigured = ai.optBoolean("enabled") && ai.optString("endpoint").isNotBlank() && state.admin.aiKey != null
        fun absent() = JSONObject().put("configured", false).put("provider", "not-configured")
        val configuration = JSONObject().put("sms", absent()).put("wechat", absent()).put("qq", absent()).put("payment", absent())
            .put("ai", JSONObject().put("configured", aiConfigured).put("enabled", ai.optBoolean("enabled"))
                .put("provider", ai.optString("model").ifBlank { "not-configured" }).put("endpoint", ai.optString("endpoint"))
                .put("source", "admin"))
        // One row per item from its stored JSON; a missing title or issue gives "".
        fun row(id: Long, data: JSONObject) = JSONObject().put("id", id).put("title", data.optString("title")).put("issue", data.optString("issue"))
        call.ok(JSONObject().put("totals", totals).put("configuration", configuration)
            .put("groupBuys", JSONArray(state.store.groupBuys.values.map { row(it.id, it.data) }))
            .put("recommendations", JSONArray(state.reco.recommendations.values.filter { !it.archived }.map { row(it.id, it.body) })))
    }

    route("DELETE", "$API/group-buys/{id}/test-delete") { call ->
        call.admin()
        // remove returns null for an unknown id, which becomes the 404.
        state.store.groupBuys.remove(call.longParam("id")) ?: fail(404, "NOT_FOUND", "合买不存在")
        call.ok(JSONObject().put("id", call.longParam("id")).put("deleted", true))
    }

    route("GET", "$ADMIN/registration-blacklist") { call ->
        call.admin()
        // Each entry is copied through toString before phone is removed, so the stored entry keeps
        // the full phone that POST users checks.
        call.ok(JSONObject().put("items", JSONArray(state.admin.blacklist.map { JSONObject(it.toString()).apply { remove("phone") } })))
    }

    route("POST", "$ADMIN/registration-blacklist/{id}/lift") { call ->
        call.admin()
        // An entry can be lifted once; a second lift answers 409. The lifted entry stays listed
        // but no longer blocks registration.
        val entry = state.admin.blacklist.firstOrNull { it.getLong("id") == call.longParam("id") } ?: fail(404, "NOT_FOUND", "黑名单记录不存在")
        if (entry.getString("status") != "active") fail(409, "ALREADY_LIFTED", "该记录已解除")
        call.ok(entry.put("status", "lifted").put("liftedAt", isoTime(state.now())))
    }

    route("GET", "$API/users") { call ->
        call.admin()
        call.ok(JSONObject().put("users", JSONArray(state.users.values
            .filter { it.identityKind == "real" && it.status != "deleted" }.map { state.adminUserJson(it) })))
    }

    route("POST", "$API/users") { call ->
        val me = call.admin()
        // The login phone comes in as username, limited to 11 characters by input and then matched
        // against ServerState.PHONE.
        val phone = call.input("username", 11, "登录手机号")
        if (!phone.matches(ServerState.PHONE)) fail(400, "VALIDATION_ERROR", "请输入11位手机号")
        if (state.userByPhone(phone) != null) fail(409, "PHONE_REGISTERED", "该手机号已注册")
        // Only active entries block; lifted ones do not.
        if (state.admin.blacklist.any { it.getString("phone") == phone && it.getString("status") == "active" }) {
            fail(409, "PHONE_BLACKLISTED", "该手机号在注册黑名单中")
        }
        val password = call.body.optString("password")
        // The password is optional: empty creates the account without one (createUser gets null),
        // otherwise it needs 10 characters, more than the 8 the identity route asks for a new
        // password.
        if (password.isNotEmpty() && password.length < 10) fail(400, "WEAK_PASSWORD", "初始密码至少10位")
        // Creation as system_admin is refused here; applyAccount accepts every other role, and an
        // existing account can still be promoted through the PATCH.
        if (call.body.optString("role") == "system_admin") fail(400, "VALIDATION_ERROR", "不能直接开通最高管理员")
        val user = state.createUser(phone, password.ifEmpty { null }, call.input("displayName", 40, "显示名称"))
        // The new account gets the rest of the form (roles, category, version, status,
        // permissions), with the caller passed for the self-protection checks.
        call.applyAccount(user, me)
        call.ok(state.adminUserJson(user))
    }

    route("PATCH", "$API/users/{id}") { call ->
        val me = call.admin()
        val user = call.account(call.longParam("id"))
        call.applyAccount(user, me)
        call.ok(state.adminUserJson(user))
    }

    route("DELETE", "$API/users/{id}") { call ->
        val me = call.admin()
        val user = call.account(call.longParam("id"))
        // An admin cannot delete their own account; this is checked before the confirmation phrase
        // and the reason.
        if (user.id == me.id) fail(400, "SELF_PROTECTED", "不能注销自己的账号")
        if (call.body.optString("confirmation") != "注销用户") fail(400, "VALIDATION_ERROR", "请输入“注销用户”确认")
        val reason = call.input("reason", 200, "注销原因")
        // Deletion is a status: account() and the lists skip "deleted" accounts from here on,
        // sessions are revoked, and a phone goes on the registration blacklist with the reason; an
        // account without a phone adds no entry.
        user.status = "deleted"
        state.revokeSessions(user.id, "ACCOUNT_DELETED", "账号已注销")
        user.phone?.let { phone ->
            state.admin.blacklist += JSONObject().put("id", state.newId("blacklist")).put("phone", phone)
                .put("phoneMasked", masked(phone)).put("reason", reason).put("status", "active").put("createdAt", isoTime(state.now()))
        }
        call.ok(JSONObject().put("id", user.id).put("status", user.status))
    }

    route("DELETE", "$API/users/{id}/friendships") { call ->
        call.admin()
        val user = call.account(call.longParam("id"))
        // Counted before removal so the reply reports how many friendships had the user on either
        // side.
        val removed = state.friendships.count { it.userLowId == user.id || it.userHighId == user.id }
        state.friendships.removeAll { it.userLowId == user.id || it.userHighId == user.id }
        call.ok(JSONObject().put("removed", removed))
    }

    route("POST", "$API/growth-points/adjust") { call ->
        call.admin()
        // userId and delta must both be in the body, read with getLong.
        val profile = state.admin.profile(call.account(call.body.getLong("userId")))
        val delta = call.body.getLong("delta")
        // Negative deltas are allowed while the result stays at zero or above: with 30 points, a
        // delta of -40 fails and -30 leaves 0.
        if (profile.growthPoints + delta < 0) fail(400, "VALIDATION_ERROR", "成长积分不能调整为负数")
        profile.growthPoints += delta
        call.ok(JSONObject().put("growthPoints", profile.growthPoints))
    }

    route("GET", "$API/platform-catalog") { call ->
        call.admin()
        // The pricing list here holds only the three V7 feature keys, while permissions lists all
        // ten.
        call.ok(JSONObject()
            .put("roleDefaults", JSONObject().apply { ROLE_DEFAULTS.forEach { (role, keys) -> put(role, JSONArray(keys)) } })
            .put("pricing", JSONArray(V7_FEATURES.keys.map { JSONObject().put("featureKey", it) }))
            .put("permissions", JSONArray(PERMISSIONS.map { (key, name) -> JSONObject().put("key", key).put("name", name) })))
    }

    route("GET", "$ADMIN/users/contact-directory") { call ->
        call.admin()
        call.ok(JSONObject().put("contacts", JSONArray(state.users.values.filter { it.identityKind == "real" && it.status != "deleted" }
            .map { state.contactJson(it) })))
    }

    route("GET", "$ADMIN/users/{id}") { call ->
        call.admin()
        call.ok(state.contactJson(call.account(call.longParam("id"))))
    }

    // Phone, ID number, display name and password are edited together.
    route("PATCH", "$ADMIN/users/{id}/identity") { call ->
        call.admin()
        val user = call.account(call.longParam("id"))
        val phone = call.input("phone", 11, "手机号", required = false)
        // A blank phone keeps the current one; a new phone must match PHONE and be unused.
        if (phone.isNotEmpty() && phone != user.phone) {
            if (!phone.matches(ServerState.PHONE)) fail(400, "VALIDATION_ERROR", "请输入11位手机号")
            if (state.userByPhone(phone) != null) fail(409, "PHONE_REGISTERED", "该手机号已被其他账号使用")
        }
        val elvozoId = call.input("elvozoId", 8, "彩枢号")
        // The ID number is required but checked for format and uniqueness only when it changes.
        if (elvozoId != user.elvozoId) state.checkElvozoId(elvozoId, user)
        val password = call.body.optString("newPassword")
        // All checks run before any field is written, so a failing request changes nothing;
        // setting a password also revokes the account's sessions.
        if (password.isNotEmpty() && password.length < 8) fail(400, "WEAK_PASSWORD", "新密码至少8位")
        user.displayName = call.input("displayName", 40, "软件用户名")
        user.elvozoId = elvozoId
        if (phone.isNotEmpty()) user.phone = phone
        if (password.isNotEmpty()) {
            state.setPassword(user, password)
            state.revokeSessions(user.id, "UNAUTHORIZED", "密码已修改，请重新登录")
        }
        call.ok(state.adminUserJson(user))
    }

    route("PATCH", "$ADMIN/users/{id}/elvozo-id") { call ->
        val me = call.admin()
        val user = call.account(call.longParam("id"))
        // This route needs the admin's own password; checkElvozoId skips the account itself, so an
        // unchanged ID passes.
        if (!state.checkPassword(me, call.body.optString("password"))) fail(403, "INVALID_PASSWORD", "最高管理员密码错误")
        val elvozoId = call.input("elvozoId", 8, "彩枢号")
        state.checkElvozoId(elvozoId, user)
        user.elvozoId = elvozoId
        call.ok(state.adminUserJson(user))
    }

    route("PATCH", "$ADMIN/users/{id}/avatar") { call ->
        call.admin()
        val user = call.account(call.longParam("id"))
        val image = call.body.optString("imageData")
        val url = call.body.optString("avatarUrl").trim()
        user.avatarUrl = when {
            image.isNotEmpty() -> image.takeIf { Regex("^data:image/(png|jpeg|webp);base64,[A-Za-z0-9+/=]+$").matches(it) }
                ?: fail(400, "VALIDATION_ERROR", "图片须为PNG、JPEG或WebP")
            url.isEmpty() -> null
            url.startsWith("https://") -> url
            else -> fail(400, "VALIDATION_ERROR", "头像地址须为 https 地址")
        }
        call.ok(state.adminUserJson(user))
    }

    route("GET", "$ADMIN/users/{id}/operating-identities") { call ->
        call.admin()
        call.ok(state.identitiesJson(call.account(call.longParam("id"))))
    }

    route("PATCH", "$ADMIN/users/{id}/operating-identities") { call ->
        call.admin()
        val user = call.account(call.longParam("id"))
        val profile = state.admin.profile(user)
        // A missing count reads as 0; values outside 0..100 fail.
        val count = call.body.optInt("count")
        if (count !in 0..100) fail(400, "VALIDATION_ERROR", "身份数量须在0～100之间")
        val prefix = call.input("prefix", 24, "身份名称前缀")
        profile.identitiesEnabled = call.body.optBoolean("enabled")
        profile.identitiesExpireAt = call.body.optString("expiresAt").takeUnless { call.body.isNull("expiresAt") || it.isBlank() }
        // This loop only adds: with one grant and count 3, identities named prefix2 and prefix3
        // are created and granted; a lower count leaves the existing identities in place.
        while (profile.identityGrants.size < count) {
            val identity = state.createIdentity(user.id, "$prefix${profile.identityGrants.size + 1} · 模拟运营身份")
            profile.identityGrants[identity.id] = true
        }
        call.ok(state.identitiesJson(user))
    }

    route("PATCH", "$ADMIN/users/{id}/operating-identities/{iid}") { call ->
        call.admin()
        val user = call.account(call.longParam("id"))
        val profile = state.admin.profile(user)
        // The identity must be one of this account's grants and still exist as a user.
        val identity = call.longParam("iid").takeIf { it in profile.identityGrants }?.let { state.user(it) }
            ?: fail(404, "NOT_FOUND", "模拟身份不存在")
        // The suffix is added on every save, so the form sends the bare name of up to 28
        // characters.
        identity.displayName = call.input("displayName", 28, "身份名称") + " · 模拟运营身份"
        identity.avatarUrl = call.body.optString("avatarUrl").trim().ifEmpty { null }
        val active = call.body.optBoolean("active")
        profile.identityGrants[identity.id] = active
        // The active flag also adds or removes the account as an operator of the identity.
        if (active) identity.operators += user.id else identity.operators -= user.id
        call.ok(state.identitiesJson(user))
    }

    route("GET", "$ADMIN/v7/opening-prices") { call ->
        call.admin()
        // The edition query must be mobile or pc; pricesJson fails otherwise.
        call.ok(state.admin.pricesJson(call.query("edition").orEmpty()))
    }

    route("POST", "$ADMIN/permission-ledger/grants") { call ->
        val me = call.admin()
        // A repeated requestId returns the stored opening before any other check, so retrying a
        // submit that succeeded does not grant again.
        val requestId = call.input("requestId", 80, "请求编号")
        state.admin.requests[requestId]?.let { return@route call.ok(it) }
        val user = call.account(call.body.getLong("userId"))
        if (!call.body.optBoolean("confirmed")) fail(400, "VALIDATION_ERROR", "请确认已核对用户、开通时长和实收")
        // A priceSource such as "v7-mobile" gives the edition "mobile"; pricesJson is called here
        // only to reject any other edition.
        val edition = call.body.optString("priceSource").removePrefix("v7-")
        state.admin.pricesJson(edition)
        // A missing priceRevision reads as 0 and fails.
        if (call.body.optInt("priceRevision") != state.admin.priceRevision) fail(409, "PRICE_CHANGED", "价目已更新，请重新打开开通表单")
        val items = call.body.optJSONArray("items") ?: fail(400, "VALIDATION_ERROR", "请至少选择一个开通项目")
        if (items.length() == 0) fail(400, "VALIDATION_ERROR", "请至少选择一个开通项目")
        // actualAmount is yuan text with up to two decimals: "88.00" stores 8800 cents.
        val amount = cents(call.body.opt("actualAmount"), "本笔实收")
        val remark = call.input("remark", 160, "开通备注")
        val profile = state.admin.profile(user)
        val names = ArrayList<String>()
        // Each item is checked and granted in turn; days must be a V7_PRICES key (30, 90 or 365),
        // and a 30-day grant expires 30 × 86,400,000 = 2,592,000,000 ms after now.
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            val key = item.getString("permissionKey")
            val days = item.getInt("durationDays")
            if (key !in V7_FEATURES || days !in V7_PRICES) fail(400, "VALIDATION_ERROR", "开通项目或时长无效")
            profile.permissionGrants += JSONObject().put("key", key).put("status", "active").put("source", "v7-$edition")
                .put("startsAt", isoTime(state.now())).put("expiresAt", isoTime(state.now() + days * 86_400_000L))
            names += "${V7_FEATURES.getValue(key)} ${days}天"
        }
        // The opening records feature names with day counts, the cents received and an empty costs
        // array that the costs route fills; createdAtMs keeps the raw clock value beside the ISO
        // text.
        val opening = JSONObject().put("id", state.newId("opening")).put("userId", user.id).put("displayName", user.displayName)
            .put("phone", user.phone ?: "").put("edition", edition).put("items", JSONArray(names)).put("actualAmountCents", amount)
            .put("costs", JSONArray()).put("remark", remark).put("giftDescription", call.body.optString("giftDescription"))
            .put("operatorId", me.id).put("createdAt", isoTime(state.now())).put("createdAtMs", state.now())
        state.admin.openings += opening
        // The opening is remembered under requestId only after every item succeeded.
        state.admin.requests[requestId] = opening
        call.ok(opening)
    }

    route("GET", "$ADMIN/account-openings") { call ->
        call.admin()
        val keyword = call.query("q").orEmpty().trim()
        val from = call.query("from").orEmpty()
        val to = call.query("to").orEmpty()
        // The keyword matches name, phone or remark as a substring; from and to are compared with
        // createdAt as text, so they need the same format as isoTime for text order to follow time
        // order.
        val matched = state.admin.openings.filter { row ->
            (keyword.isEmpty() || listOf("displayName", "phone", "remark").any { row.optString(it).contains(keyword) }) &&
                (from.isEmpty() || row.getString("createdAt") >= from) && (to.isEmpty() || row.getString("createdAt") <= to)
        }.reversed()
        // Sums the cents of all cost records of one opening.
        fun cost(row: JSONObject) = (0 until row.getJSONArray("costs").length()).sumOf { row.getJSONArray("costs").getJSONObject(it).getLong("amountCents") }
        val actual = matched.sumOf { it.getLong("actualAmountCents") }
        val costs = matched.sumOf { cost(it) }
        // Pages are 1-based with 20 rows, so page 2 returns rows 21 to 40; the summary covers all
        // matches, and netCents is received minus costs.
        val page = (call.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        call.ok(JSONObject().put("total", matched.size).put("page", page).put("pageSize", 20)
            .put("summary", JSONObject().put("count", matched.size).put("actualAmountCents", actual).put("costCents", costs).put("netCents", actual - costs))
            .put("items", JSONArray(matched.drop((page - 1) * 20).take(20).map { row ->
                JSONObject(row.toString()).put("actualAmount", yuan(row.getLong("actualAmountCents"))).put("costAmount", yuan(cost(row)))
            })))
    }

    route("POST", "$ADMIN/account-openings/{id}/costs") { call ->
        call.admin()
        val requestId = call.input("requestId", 80, "请求编号")
        // Same replay as for grants: a known requestId returns the cost it stored.
        state.admin.requests[requestId]?.let { return@route call.ok(it) }
        val opening = state.admin.openings.firstOrNull { it.getLong("id") == call.longParam("id") } ?: fail(404, "NOT_FOUND", "开通记录不存在")
        // A blank or non-numeric salespersonId counts as none; a numeric one must be a real,
        // non-deleted account.
        val salesperson = call.body.optString("salespersonId").takeIf { it.isNotBlank() }?.toLongOrNull()
        if (salesperson != null) call.account(salesperson)
        // amount is yuan text like actualAmount; a note is required.
        val cost = JSONObject().put("id", state.newId("opening-cost")).put("amountCents", cents(call.body.opt("amount"), "成本"))
            .put("salespersonId", salesperson ?: JSONObject.NULL).put("note", call.input("note", 200, "成本说明"))
            .put("createdAt", isoTime(state.now()))
        opening.getJSONArray("costs").put(cost)
        state.admin.requests[requestId] = cost
        call.ok(cost)
    }

    route("GET", "$ADMIN/marketing-access/{uid}") { call ->
        call.admin()
        call.ok(JSONObject().put("grants", JSONArray(state.admin.profile(call.account(call.longParam("uid"))).marketingGrants)))
    }

    route("POST", "$ADMIN/marketing-access/{uid}") { call ->
        call.admin()
        val requestId = call.input("requestId", 80, "请求编号")
        state.admin.requests[requestId]?.let { return@route call.ok(it) }
        val profile = state.admin.profile(call.account(call.longParam("uid")))
        // Only recharge or membership, and only with paymentConfirmed set.
        val kind = call.body.optString("kind").takeIf { it in setOf("recharge", "membership") } ?: fail(400, "VALIDATION_ERROR", "开通类型无效")
        if (!call.body.optBoolean("paymentConfirmed")) fail(400, "VALIDATION_ERROR", "请确认已核实收款")
        val startsAt = call.input("startsAt", 40, "开始时间")
        val expiresAt = call.input("expiresAt", 40, "结束时间")
        // Start and end are compared as text, so they need a format whose text order is time
        // order.
        if (expiresAt <= startsAt) fail(400, "VALIDATION_ERROR", "结束时间须晚于开始时间")
        val grant = JSONObject().put("id", state.newId("marketing-grant")).put("kind", kind)
            .put("price_cents", cents(call.body.opt("price"), "实际价格")).put("starts_at", startsAt).put("expires_at", expiresAt)
            .put("receipt", call.input("receipt", 160, "收款凭证")).put("reason", call.input("reason", 500, "开通原因")).put("status", "active")
        // Stored with snake_case keys, and remembered under requestId.
        profile.marketingGrants += grant
        state.admin.requests[requestId] = grant
        call.ok(grant)
    }

    route("POST", "$ADMIN/marketing-access/{uid}/{gid}/revoke") { call ->
        call.admin()
        val grant = state.admin.profile(call.account(call.longParam("uid"))).marketingGrants
            .firstOrNull { it.getLong("id") == call.longParam("gid") } ?: fail(404, "NOT_FOUND", "授权不存在")
        // Only an active grant can be revoked; the record keeps the revoke reason.
        if (grant.getString("status") != "active") fail(409, "NOT_ACTIVE", "该授权已失效")
        call.ok(grant.put("status", "revoked").put("revokeReason", call.input("reason", 500, "撤销原因")))
    }

    // The owner side of a store: activation (creating the store the first time), lifecycle, and the reset of
    // an account's store bindings (the stores it is a customer of; the next registration binds it again).
    route("POST", "$ADMIN/store-owners/{id}/activate") { call ->
        call.admin()
        // Activation makes a user the owner of one store, reusing and renaming a store they
        // already own or creating one.
        val user = call.account(call.longParam("id"))
        val name = call.input("storeName", 80, "门店名称")
        val number = call.input("storeNumber", 40, "门店店号")
        // The store number must not be used by another owner's store; the owner's own store may
        // keep its number.
        if (state.stores.values.any { it.ownerId != user.id && state.store.profiles[it.id]?.optString("storeNumber") == number }) {
            fail(409, "STORE_NUMBER_TAKEN", "该门店店号已被使用")
        }
        val store = state.stores.values.firstOrNull { it.ownerId == user.id } ?: state.createStore(user.id, name)
        store.name = name
        // Only a plain user is raised to owner; other roles are left as they are.
        if (user.role == "user") user.role = "owner"
        // Owner status and validity dates live in the store area's profile JSON; missing validFrom
        // or validTo store JSON null.
        state.store.profiles.getOrPut(store.id) { JSONObject() }.put("storeNumber", number).put("ownerStatus", "active")
            .put("ownerValidFrom", call.body.opt("validFrom") ?: JSONObject.NULL).put("ownerValidTo", call.body.opt("validTo") ?: JSONObject.NULL)
        call.ok(JSONObject().put("id", store.id).put("name", store.name).put("ownerId", user.id).put("storeNumber", number).put("ownerStatus", "active"))
    }

    route("POST", "$ADMIN/stores/{id}/owner-actions") { call ->
        call.admin()
        val store = state.stores[call.longParam("id")] ?: fail(404, "NOT_FOUND", "门店不存在")
        val reason = call.input("reason", 500, "操作原因")
        val profile = state.store.profiles.getOrPut(store.id) { JSONObject() }
        val owner = state.user(store.ownerId)
        // Demotes only an owner left with no store, so someone still owning another store keeps
        // the role.
        fun demote() { if (owner?.role == "owner" && state.stores.values.none { it.ownerId == owner.id }) owner.role = "user" }
        // suspend and reactivate only set the status; revoke also demotes an owner while the store
        // stays; transfer needs a new owner without a store; close removes the store from the list
        // but keeps its profile as closed.
        when (call.body.optString("action")) {
            "suspend" -> profile.put("ownerStatus", "suspended")
            "reactivate" -> profile.put("ownerStatus", "active")
            "revoke" -> { profile.put("ownerStatus", "revoked"); if (owner?.role == "owner") owner.role = "user" }
            "transfer" -> {
                // optLong gives 0 for a missing id, which is treated as absent.
                val next = call.account(call.body.optLong("newOwnerId").takeIf { it > 0 } ?: fail(400, "VALIDATION_ERROR", "请填写新店主用户编号"))
                if (state.stores.values.any { it.ownerId == next.id }) fail(409, "ALREADY_OWNER", "新店主已有门店")
                // ownerId changes before demote, so the old owner no longer counts as owning this
                // store.
                store.ownerId = next.id
                if (next.role == "user") next.role = "owner"
                demote()
                profile.put("ownerStatus", "active")
            }
            "close" -> { state.stores.remove(store.id); demote(); profile.put("ownerStatus", "closed") }
            else -> fail(400, "VALIDATION_ERROR", "店主操作无效")
        }
        // The reason is required for every action and stored with the latest one.
        profile.put("ownerActionReason", reason)
        call.ok(JSONObject().put("id", store.id).put("ownerId", store.ownerId).put("ownerStatus", profile.getString("ownerStatus")))
    }

    route("DELETE", "$API/store-alliance-bindings/{uid}") { call ->
        call.admin()
        val user = call.account(call.longParam("uid"))
        // Removes the account from every store's customer set; the reply counts stores.
        val stores = state.stores.values.filter { user.id in it.customers }
        stores.forEach { it.customers -= user.id }
        call.ok(JSONObject().put("userId", user.id).put("removed", stores.size))
    }

    route("GET", "$ADMIN/groups") { call ->
        call.admin()
        val keyword = call.query("q").orEmpty().trim()
        // "active" is the default; "archived" lists dissolved groups, "all" lists both, and any
        // other value behaves like active. The keyword matches the title or the exact id.
        val status = call.query("status").orEmpty().ifEmpty { "active" }
        // Pages are 0-based with 20 groups: page 1 returns groups 21 to 40.
        val page = (call.query("page")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val matched = state.chat.conversations.values.filter { group ->
            val archived = group.id in state.admin.dissolvedGroups
            group.type == "group" && (status == "all" || archived == (status == "archived")) &&
                (keyword.isEmpty() || group.title.contains(keyword) || group.id.toString() == keyword)
        }
        call.ok(JSONObject().put("total", matched.size).put("page", page).put("pageSize", 20)
            .put("groups", JSONArray(matched.drop(page * 20).take(20).map { group ->
                val dissolved = state.admin.dissolvedGroups[group.id]
                // The first member is shown as owner; the group number is the id as text.
                JSONObject().put("id", group.id).put("title", group.title).put("groupNumber", group.id.toString())
                    .put("ownerName", group.members.firstOrNull()?.let { state.user(it)?.displayName } ?: "")
                    .put("memberCount", group.members.size).put("archivedAt", dissolved?.getString("archivedAt") ?: JSONObject.NULL)
                    .put("canDissolve", dissolved == null)
            })))
    }

    route("POST", "$ADMIN/groups/{id}/dissolve") { call ->
        val me = call.admin()
        // Only group conversations qualify; the dissolution is recorded in AdminState and the
        // conversation itself is left as it is.
        val group = state.chat.conversations[call.longParam("id")]?.takeIf { it.type == "group" } ?: fail(404, "NOT_FOUND", "群聊不存在")
        if (group.id in state.admin.dissolvedGroups) fail(409, "ALREADY_DISSOLVED", "该群已解散")
        if (call.body.optString("confirmation") != "解散群聊") fail(400, "VALIDATION_ERROR", "请输入“解散群聊”确认")
        val reason = call.input("reason", 200, "解散原因")
        // The reason needs 2 to 200 characters after trimming.
        if (reason.length < 2) fail(400, "VALIDATION_ERROR", "解散原因需 2～200 字")
        val record = JSONObject().put("archivedAt", isoTime(state.now())).put("reason", reason).put("operatorId", me.id)
        state.admin.dissolvedGroups[group.id] = record
        call.ok(JSONObject(record.toString()).put("id", group.id))
    }

    route("GET", "$API/merchant-verifications") { call ->
        call.admin()
        val status = call.query("status").orEmpty().ifEmpty { "pending" }
        // Size is clamped to 1..50 (default 10) and pages are 0-based; the oldest submissions come
        // first.
        val size = (call.query("size")?.toIntOrNull() ?: 10).coerceIn(1, 50)
        val page = (call.query("page")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val matched = state.admin.merchantApplications.values.filter { it.status == status }.sortedBy { it.submittedAt }
        call.ok(JSONObject().put("total", matched.size).put("page", page).put("pageSize", size)
            .put("items", JSONArray(matched.drop(page * size).take(size).map { state.merchantJson(it) })))
    }

    route("GET", "$API/merchant-verifications/{uid}") { call ->
        call.admin()
        call.ok(state.merchantJson(state.merchantApplication(call.longParam("uid"))))
    }

    route("GET", "$API/merchant-verifications/{uid}/files/{key}") { call ->
        call.admin()
        val bytes = state.merchantApplication(call.longParam("uid")).files[call.param("key")] ?: fail(404, "NOT_FOUND", "资料未上传")
        // The content type follows the key only: video/mp4 for "video", image/jpeg for the rest.
        call.bytes(bytes, if (call.param("key") == "video") "video/mp4" else "image/jpeg")
    }

    route("POST", "$API/merchant-verifications/{uid}/review") { call ->
        call.admin()
        val application = state.merchantApplication(call.longParam("uid"))
        if (application.status != "pending") fail(409, "ALREADY_REVIEWED", "该申请已处理")
        when (call.body.optString("status")) {
            "approved" -> {
                // Approval needs every EVIDENCE file; it creates a store named by storeName (or a
                // default) and makes the applicant owner whatever their role was.
                val missing = EVIDENCE.filter { it !in application.files }
                if (missing.isNotEmpty()) fail(400, "EVIDENCE_MISSING", "认证资料不完整，不能通过")
                state.createStore(application.userId, application.fields.optString("storeName").ifBlank { "门店" })
                state.user(application.userId)?.role = "owner"
                application.status = "approved"
                application.reviewNote = ""
            }
            "rejected" -> {
                val note = call.body.optString("reviewNote").trim()
                // A rejection needs a note of 2 to 500 characters after trimming.
                if (note.length !in 2..500) fail(400, "VALIDATION_ERROR", "驳回原因需 2～500 字")
                application.status = "rejected"
                application.reviewNote = note
            }
            else -> fail(400, "VALIDATION_ERROR", "审核结果无效")
        }
        // Set for both outcomes; the reply then shows waitingHours as 0.
        application.reviewedAt = state.now()
        call.ok(state.merchantJson(application))
    }
}

private fun ServerState.contactJson(user: User): JSONObject {
    // Finds a link of the provider that points at this user and returns the text after the first
    // colon of its key: "wechat:abc" gives "abc"; no link gives "".
    fun openId(provider: String) = socialLinks.entries.firstOrNull { it.key.startsWith("$provider:") && it.value == user.id }
        ?.key?.substringAfter(':') ?: ""
    return JSONObject().put("id", user.id).put("phone", user.phone ?: "").put("wechat", openId("wechat")).put("qq", openId("qq"))
}

private fun ServerState.checkElvozoId(elvozoId: String, user: User) {
    // Five to eight digits: "12345" passes, "1234" and "12a45" fail. Uniqueness skips the account
    // itself.
    if (!elvozoId.matches(Regex("^\\d{5,8}$"))) fail(400, "VALIDATION_ERROR", "彩枢号须为5～8位纯数字")
    if (users.values.any { it.id != user.id && it.elvozoId == elvozoId }) fail(409, "ELVOZO_ID_TAKEN", "该彩枢号已被使用")
}

private fun ServerState.identitiesJson(user: User): JSONObject {
    val profile = admin.profile(user)
    // Granted identities in grant order; a grant whose user no longer exists is left out.
    return JSONObject().put("enabled", profile.identitiesEnabled).put("expiresAt", profile.identitiesExpireAt ?: JSONObject.NULL)
        .put("identities", JSONArray(profile.identityGrants.mapNotNull { (id, active) ->
            user(id)?.let { JSONObject().put("id", it.id).put("displayName", it.displayName).put("avatarUrl", it.avatarUrl ?: "").put("grantActive", active) }
        }))
}

private fun AdminState.pricesJson(edition: String): JSONObject {
    // Mobile prices are V7_PRICES and pc doubles them: 30 days cost 3,000 cents on mobile and
    // 6,000 on pc. Any other edition fails, which the grant route relies on.
    val factor = when (edition) { "mobile" -> 1; "pc" -> 2; else -> fail(400, "VALIDATION_ERROR", "开通版本无效") }
    return JSONObject().put("edition", edition).put("revision", priceRevision).put("rows", JSONArray(V7_FEATURES.map { (key, name) ->
        JSONObject().put("featureKey", key).put("name", name).put("enabled", true).put("durationPrices", JSONObject().apply {
            V7_PRICES.forEach { (days, cents) -> put(days.toString(), JSONObject().put("amountCents", cents * factor)) }
        })
    }))
}

private fun ServerState.merchantApplication(userId: Long): MerchantApplication =
    admin.merchantApplications[userId] ?: fail(404, "NOT_FOUND", "认证申请不存在")

/**
 * The ID number is masked when longer than 8 characters: an 18-character number shows its first
 * and last four with ten asterisks between. waitingHours counts whole hours while pending: 2.5
 * hours gives 2.
 */
private fun ServerState.merchantJson(application: MerchantApplication): JSONObject {
    val user = user(application.userId)
    val flags = mapOf("identity" to "hasIdentityImage", "license" to "hasLicenseImage", "portrait" to "hasPortraitImage",
        "interior" to "hasStoreInteriorImage", "storefront" to "hasStorefrontImage", "terminal" to "hasTerminalImage", "video" to "hasVerificationVideo")
    val fields = application.fields
    return JSONObject().put("userId", application.userId).put("displayName", user?.displayName ?: "").put("status", application.status)
        .put("reviewNote", application.reviewNote).put("phoneMasked", masked(user?.phone) ?: "")
        .put("identityMasked", fields.optString("identityNumber").let { if (it.length > 8) it.take(4) + "**********" + it.takeLast(4) else it })
        .apply { listOf("storeName", "storeNumber", "storeAddress", "storeContact", "licenseNumber", "terminalNumber").forEach { put(it, fields.optString(it)) } }
        .apply { flags.forEach { (key, flag) -> put(flag, key in application.files) } }
        .put("updatedAt", isoTime(application.submittedAt)).put("reviewedAt", application.reviewedAt?.let(::isoTime) ?: "")
        .put("waitingHours", if (application.status == "pending") (now() - application.submittedAt) / 3_600_000 else 0)
}

private fun ElvozoServer.installAdminContentRoutes() {
    route("GET", "$ADMIN/product-edition") { call ->
        call.admin()
        // getValue holds because the PATCH stores only keys of EDITIONS.
        call.ok(JSONObject().put("edition", state.admin.edition).put("name", EDITIONS.getValue(state.admin.edition)))
    }

    route("PATCH", "$ADMIN/product-edition") { call ->
        call.admin()
        val edition = call.body.optString("edition").takeIf { it in EDITIONS } ?: fail(400, "VALIDATION_ERROR", "开通版本无效")
        state.admin.edition = edition
        call.ok(JSONObject().put("edition", edition).put("name", EDITIONS.getValue(edition)))
    }

    route("PATCH", "$ADMIN/service-configuration/ai") { call ->
        call.admin()
        val endpoint = call.input("endpoint", 1000, "API地址")
        if (!endpoint.startsWith("https://") && !endpoint.startsWith("http://")) fail(400, "VALIDATION_ERROR", "API地址须为 http(s) 地址")
        val ai = state.admin.ai
        ai.put("enabled", call.body.optBoolean("enabled")).put("endpoint", endpoint).put("model", call.input("model", 160, "模型名称", required = false))
        // clearKey runs before apiKey, so sending both keeps the new key; an omitted or blank
        // apiKey leaves the stored key.
        if (call.body.optBoolean("clearKey")) state.admin.aiKey = null
        call.body.optString("apiKey").takeIf { it.isNotBlank() }?.let { state.admin.aiKey = it }
        // The reply reports hasKey, not the key itself.
        call.ok(JSONObject(ai.toString()).put("hasKey", state.admin.aiKey != null))
    }

    route("POST", "$ADMIN/service-configuration/ai/test") { call ->
        call.admin()
        val ai = state.admin.ai
        // A test needs AI enabled and a stored key.
        if (!ai.optBoolean("enabled") || state.admin.aiKey == null) fail(400, "AI_NOT_CONFIGURED", "在线AI尚未启用或缺少密钥")
        val uri = URI(ai.getString("endpoint"))
        val started = System.nanoTime()
        try {
            // Only opens and closes a TCP connection to the endpoint's host with a 3-second
            // timeout, on the URI's port or else 443 for https and 80 otherwise; no HTTP request
            // is sent, so latencyMs is connect time.
            Socket().use { it.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else if (uri.scheme == "https") 443 else 80), 3000) }
        } catch (e: Exception) {
            // Any connection failure, including a timeout or unknown host, becomes 502 with the
            // exception message.
            fail(502, "AI_UNREACHABLE", "无法连接AI服务：${e.message}")
        }
        call.ok(JSONObject().put("model", ai.optString("model")).put("latencyMs", (System.nanoTime() - started) / 1_000_000))
    }

    route("GET", "$ADMIN/advertisements") { call ->
        call.admin()
        call.ok(JSONObject().put("slots", JSONArray(state.admin.advertisements.values)))
    }

    route("PATCH", "$ADMIN/advertisements") { call ->
        call.admin()
        // slots maps slot keys to changes; an unknown slot key answers 404.
        val slots = call.body.optJSONObject("slots") ?: fail(400, "VALIDATION_ERROR", "缺少广告位置")
        for (key in slots.keys()) {
            val current = state.admin.advertisements[key] ?: fail(404, "NOT_FOUND", "广告位置不存在")
            val next = slots.getJSONObject(key)
            for (color in listOf("fontColor", "backgroundColor")) {
                // Colors must be # and six hex digits.
                if (next.has(color) && !next.getString(color).matches(Regex("^#[0-9a-fA-F]{6}$"))) fail(400, "VALIDATION_ERROR", "颜色须填写#加六位十六进制值")
            }
            if (next.optString("imageData").let { it.isNotEmpty() && !it.startsWith("data:image/") }) fail(400, "VALIDATION_ERROR", "图片格式无效")
            // A missing speedLevel reads as 0 and passes.
            if (next.optInt("speedLevel", 0) !in 0..50) fail(400, "VALIDATION_ERROR", "速度须在0～50之间")
            // Copies only keys the slot already has, skipping key and label.
            next.keys().forEach { if (it != "key" && it != "label" && current.has(it)) current.put(it, next.get(it)) }
        }
        call.ok(JSONObject().put("slots", JSONArray(state.admin.advertisements.values)))
    }

    route("GET", "$ADMIN/professional-content") { call ->
        call.admin()
        call.ok(JSONObject().put("knowledgeEntries", JSONArray(state.admin.knowledge.values))
            .put("informationItems", JSONArray(state.admin.information.values)).put("feedback", JSONArray(state.admin.feedback.values)))
    }

    // One loop registers create and update routes for knowledge and information; each lambda picks
    // its map from the state at call time.
    for ((kind, items) in listOf("knowledge" to { s: ServerState -> s.admin.knowledge }, "information" to { s: ServerState -> s.admin.information })) {
        route("POST", "$ADMIN/professional-$kind") { call ->
            call.admin()
            val item = JSONObject().put("id", state.newId("professional")).put("createdAt", isoTime(state.now()))
            // id and createdAt are set first; the item is stored only after professional accepts
            // the form.
            call.professional(item, kind == "information")
            items(state)[item.getLong("id")] = item
            call.ok(item)
        }
        route("PATCH", "$ADMIN/professional-$kind/{id}") { call ->
            call.admin()
            val item = items(state)[call.longParam("id")] ?: fail(404, "NOT_FOUND", "内容不存在")
            // An update takes the full form, since professional requires every required field.
            call.professional(item, kind == "information")
            call.ok(item)
        }
    }

    route("POST", "$ADMIN/professional-information/import") { call ->
        call.admin()
        call.input("query", 300, "采集关键词")
        // The query is checked, then this route answers 503 every time.
        fail(503, "COLLECTOR_UNAVAILABLE", "资讯采集服务未配置")
    }

    route("PATCH", "$ADMIN/ai-answer-feedback/{id}") { call ->
        call.admin()
        val item = state.admin.feedback[call.longParam("id")] ?: fail(404, "NOT_FOUND", "纠错记录不存在")
        // One of four statuses; a review note is required.
        val status = call.body.optString("status").takeIf { it in setOf("pending", "processing", "resolved", "rejected") }
            ?: fail(400, "VALIDATION_ERROR", "处理状态无效")
        call.ok(item.put("status", status).put("reviewNote", call.input("reviewNote", 2000, "处理说明")))
    }

    route("DELETE", "$ADMIN/ai-answer-feedback/{id}") { call ->
        call.admin()
        state.admin.feedback.remove(call.longParam("id")) ?: fail(404, "NOT_FOUND", "纠错记录不存在")
        call.ok()
    }
}

/** Copies the professional form into [item]; publishing needs a checked source. */
private fun Call.professional(item: JSONObject, information: Boolean) {
    // Status must be one of five; sourceAuthority defaults to "unverified", and publishing needs
    // any other value.
    val status = body.optString("status").takeIf { it in setOf("draft", "pending", "published", "expired", "rejected") } ?: fail(400, "VALIDATION_ERROR", "状态无效")
    val authority = body.optString("sourceAuthority", "unverified")
    if (status == "published" && authority == "unverified") fail(400, "SOURCE_UNVERIFIED", "发布前须核验来源等级")
    // Limits differ by kind: information allows 240-character titles and 2000-character summaries,
    // knowledge 200 and 1000; null effective dates are stored as "".
    item.put("title", input("title", if (information) 240 else 200, "标题")).put("summary", input("summary", if (information) 2000 else 1000, "摘要"))
        .put("lottery", body.optString("lottery")).put("status", status).put("sourceAuthority", authority)
        .put("sourceTitle", input("sourceTitle", 200, "来源名称")).put("sourceUrl", input("sourceUrl", 1000, "来源网址", required = false))
        .put("effectiveFrom", if (body.isNull("effectiveFrom")) "" else body.optString("effectiveFrom"))
        .put("effectiveTo", if (body.isNull("effectiveTo")) "" else body.optString("effectiveTo"))
    if (information) {
        // Missing province and category take their defaults.
        item.put("province", body.optString("province", "全国")).put("category", body.optString("category", "news"))
            .put("interpretation", input("interpretation", 6000, "解读", required = false))
            .put("publishedAt", if (body.isNull("publishedAt")) "" else body.optString("publishedAt"))
    } else {
        // Knowledge text needs 20 to 20,000 characters.
        val content = input("content", 20_000, "知识正文")
        if (content.length < 20) fail(400, "VALIDATION_ERROR", "知识正文至少20字")
        // Keywords are split on ASCII and full-width commas and trimmed, with empty pieces
        // dropped: "a, b，c" gives a, b and c.
        item.put("playKey", input("playKey", 80, "玩法标识")).put("ruleVersion", input("ruleVersion", 80, "规则版本")).put("content", content)
            .put("keywords", JSONArray(body.optString("keywords").split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }))
    }
}

private fun ElvozoServer.installAdminMediaRoutes() {
    // Base path of the source-video endpoints, also used in each item's file URL.
    val douyin = "$ADMIN/douyin-source/v1/videos"
    // Wraps a video with its file URL and a fixed analysis status of NONE.
    fun Call.douyinItem(video: JSONObject) = JSONObject().put("video", video).put("videoUrl", "$douyin/${video.getString("id")}/file")
        .put("analysis", JSONObject().put("status", "NONE").put("summary", "").put("errorMessage", ""))

    route("GET", douyin) { call ->
        call.admin()
        val status = call.query("status").orEmpty()
        // With no status, every video but withdrawn ones is listed; with a status, only that
        // status. The limit is clamped to 1..100, default 100.
        val limit = (call.query("limit")?.toIntOrNull() ?: 100).coerceIn(1, 100)
        call.ok(JSONObject().put("items", JSONArray(state.admin.douyinVideos.values
            .filter { if (status.isEmpty()) it.getString("status") != "WITHDRAWN" else it.getString("status") == status }
            .take(limit).map { call.douyinItem(it) })))
    }

    route("GET", "$douyin/{id}") { call ->
        call.admin()
        call.ok(call.douyinItem(state.admin.douyinVideos[call.param("id")] ?: fail(404, "NOT_FOUND", "素材不存在")))
    }

    route("GET", "$douyin/{id}/file") { call ->
        call.admin()
        call.bytes(state.admin.douyinFiles[call.param("id")] ?: fail(404, "NOT_FOUND", "素材不存在"), "video/mp4")
    }

    route("POST", "$douyin/{id}/withdraw") { call ->
        call.admin()
        val video = state.admin.douyinVideos[call.param("id")] ?: fail(404, "NOT_FOUND", "素材不存在")
        // expectedRevision must equal the current revision; a missing one reads as 0 and
        // conflicts. Withdrawal raises the revision, so a second withdraw with the old number gets
        // 409.
        if (call.body.optLong("expectedRevision") != video.getLong("revision")) fail(409, "REVISION_CONFLICT", "素材已变化，请刷新后重试")
        call.ok(video.put("status", "WITHDRAWN").put("revision", video.getLong("revision") + 1))
    }

    // These four analysis paths check the admin and then answer 503.
    for (path in listOf("$douyin/analysis/batch", "$douyin/analysis/refresh", "$douyin/{id}/analysis", "$douyin/{id}/analysis/refresh")) {
        route("POST", path) { call ->
            call.admin()
            fail(503, "ANALYSIS_UNAVAILABLE", "云端内容分析服务未配置")
        }
    }

    route("GET", "$ADMIN/video-bg-templates") { call ->
        call.admin()
        // Sorted by sortOrder; ties keep creation order.
        call.ok(JSONArray(state.admin.templates.values.sortedBy { it.getInt("sortOrder") }))
    }

    route("POST", "$ADMIN/video-bg-templates") { call ->
        call.admin()
        // video and video_cover must be non-empty parts; the cover is checked but not stored.
        val parts = call.multipart().associateBy { it.name }
        val video = parts["video"]?.takeIf { it.bytes.isNotEmpty() } ?: fail(400, "VALIDATION_ERROR", "缺少模板视频")
        if (parts["video_cover"]?.bytes?.isNotEmpty() != true) fail(400, "VALIDATION_ERROR", "缺少模板封面")
        // The name is trimmed and cut to 64 characters rather than rejected.
        val name = parts["name"]?.text?.trim().orEmpty().ifEmpty { fail(400, "VALIDATION_ERROR", "缺少模板名称") }.take(64)
        val id = state.newId("video-template")
        // A missing or non-numeric sortOrder becomes 0.
        val template = JSONObject().put("id", id).put("name", name).put("enabled", true)
            .put("sortOrder", parts["sortOrder"]?.text?.toIntOrNull() ?: 0).put("updatedAt", isoTime(state.now()))
            .put("videoUrl", "$ADMIN/video-bg-templates/$id/video")
        // An invalid category fails before the template is stored.
        template.templateCategory(parts["category"]?.text.orEmpty())
        state.admin.templates[id] = template
        state.admin.templateFiles[id] = video.bytes
        call.ok(template)
    }

    route("PATCH", "$ADMIN/video-bg-templates/{id}") { call ->
        call.admin()
        val template = state.admin.templates[call.longParam("id")] ?: fail(404, "NOT_FOUND", "模板不存在")
        // Each field is optional; a name here is limited to 60 characters with an error.
        if (call.body.has("name")) template.put("name", call.input("name", 60, "模板名称"))
        if (call.body.has("category")) template.templateCategory(call.body.getString("category"))
        if (call.body.has("sortOrder")) template.put("sortOrder", call.body.getInt("sortOrder"))
        if (call.body.has("enabled")) template.put("enabled", call.body.getBoolean("enabled"))
        // updatedAt is refreshed even when no field was sent.
        call.ok(template.put("updatedAt", isoTime(state.now())))
    }

    route("DELETE", "$ADMIN/video-bg-templates/{id}") { call ->
        call.admin()
        state.admin.templates.remove(call.longParam("id")) ?: fail(404, "NOT_FOUND", "模板不存在")
        state.admin.templateFiles.remove(call.longParam("id"))
        call.ok()
    }

    route("GET", "$ADMIN/video-bg-templates/{id}/video") { call ->
        call.admin()
        call.bytes(state.admin.templateFiles[call.longParam("id")] ?: fail(404, "NOT_FOUND", "模板不存在"), "video/mp4")
    }

    route("GET", "$ADMIN/learning-content") { call ->
        call.admin()
        call.ok(JSONObject().put("products", JSONArray(state.admin.products.values)))
    }

    route("GET", "$ADMIN/learning-content/media-settings") { call ->
        call.admin()
        // The limits reported match the checks in the media-tickets route.
        call.ok(JSONObject().put("multipartThresholdBytes", state.admin.multipartThresholdBytes)
            .put("maxCoverBytes", 2L * 1024 * 1024).put("maxVideoBytes", 500L * 1024 * 1024))
    }

    route("POST", "$ADMIN/learning-content") { call ->
        call.admin()
        val id = state.newId("learning-product")
        // A new course starts at version 0 with no media; PATCH attaches media later.
        val product = JSONObject().put("id", id).put("version", 0).put("coverAssetId", "").put("videoAssetId", "").put("mediaUrl", "")
            .put("createdAt", isoTime(state.now()))
        // learning validates and copies the form; on failure nothing is stored.
        call.learning(product)
        state.admin.products[id] = product
        call.ok(product)
    }

    route("PATCH", "$ADMIN/learning-content/{id}") { call ->
        call.admin()
        val product = state.admin.products[call.longParam("id")] ?: fail(404, "NOT_FOUND", "课程不存在或已删除")
        // A missing version reads as -1 and conflicts; each successful PATCH adds 1, so a client
        // that read version 3 sends 3 and gets 4 back.
        if (call.body.optLong("version", -1) != product.getLong("version")) fail(409, "VERSION_CONFLICT", "课程已被修改，请刷新后重试")
        // For each media key sent, null or "" detaches it; any other id must be a READY asset of
        // that kind for this course. All ids are checked before anything is written.
        val media = mapOf("coverAssetId" to "cover", "videoAssetId" to "video").filterKeys { call.body.has(it) }.mapValues { (key, kind) ->
            val assetId = if (call.body.isNull(key)) "" else call.body.getString(key)
            if (assetId.isNotEmpty()) state.admin.assets[assetId]?.takeIf { it.status == "READY" && it.kind == kind && it.productId == product.getLong("id") }
                ?: fail(400, "ASSET_NOT_READY", "媒体尚未通过核验")
            assetId
        }
        // Text fields change only when title is sent, and then the whole learning form is
        // required.
        if (call.body.has("title")) call.learning(product)
        media.forEach { (key, assetId) -> product.put(key, assetId) }
        // mediaUrl follows the video: cleared with it, or pointed at the media download route.
        media["videoAssetId"]?.let { product.put("mediaUrl", if (it.isEmpty()) "" else "$ADMIN/learning-content/media/$it") }
        call.ok(product.put("version", product.getLong("version") + 1))
    }

    route("DELETE", "$ADMIN/learning-content/{id}") { call ->
        call.admin()
        state.admin.products.remove(call.longParam("id")) ?: fail(404, "NOT_FOUND", "课程不存在或已删除")
        call.ok()
    }

    route("POST", "$ADMIN/learning-content/{id}/media-tickets") { call ->
        call.admin()
        val product = state.admin.products[call.longParam("id")] ?: fail(404, "NOT_FOUND", "课程不存在或已删除")
        // Covers may be up to 2 MiB and videos up to 500 MiB; the size must be at least 1 byte.
        val kind = call.body.optString("kind").takeIf { it == "cover" || it == "video" } ?: fail(400, "VALIDATION_ERROR", "媒体类型无效")
        val size = call.body.optLong("size")
        val limit = if (kind == "cover") 2L * 1024 * 1024 else 500L * 1024 * 1024
        if (size !in 1..limit) fail(400, "VALIDATION_ERROR", "文件大小超出限制")
        val asset = MediaAsset(state.randomHex(12), product.getLong("id"), kind, call.body.optString("name"), call.body.optString("mime"), size)
        // Plans parts of partSizeBytes numbered from 1, the last one taking the rest: 12 MiB gives
        // (0, 5 MiB), (5 MiB, 5 MiB) and (10 MiB, 2 MiB).
        if (size > state.admin.multipartThresholdBytes) {
            var offset = 0L
            while (offset < size) {
                val part = minOf(state.admin.partSizeBytes, size - offset)
                asset.plan[asset.plan.size + 1] = offset to part
                offset += part
            }
        }
        state.admin.assets[asset.id] = asset
        call.ok(call.ticket(asset))
    }

    route("POST", "$ADMIN/learning-content/{id}/media-assets/{aid}/refresh") { call ->
        call.admin()
        val asset = call.asset()
        // Only multipart tickets can be refreshed.
        if (asset.plan.isEmpty()) fail(400, "NOT_MULTIPART", "单文件凭证不能续期")
        call.ok(call.ticket(asset))
    }

    route("POST", "$ADMIN/learning-content/{id}/media-assets/{aid}/complete") { call ->
        call.admin()
        val asset = call.asset()
        // A READY asset answers again without rechecking.
        if (asset.status != "READY") {
            if (asset.plan.isNotEmpty()) {
                val parts = call.body.optJSONArray("parts") ?: JSONArray()
                // The client's parts map partNumber to etag; they must cover exactly the plan's
                // numbers, and each must equal the MD5 hex of the bytes received for that part.
                val etags = (0 until parts.length()).associate { parts.getJSONObject(it).getInt("partNumber") to parts.getJSONObject(it).getString("etag") }
                if (etags.keys != asset.plan.keys || asset.plan.keys.any { asset.received[it]?.let(::etag) != etags[it] }) {
                    fail(409, "PARTS_INCOMPLETE", "分片未全部上传或校验不一致")
                }
                // Joins the parts in number order.
                asset.bytes = asset.plan.keys.sorted().map { asset.received.getValue(it) }.reduce { a, b -> a + b }
            }
            // The whole file must be exactly the size declared when the ticket was asked for.
            if (asset.bytes?.size?.toLong() != asset.size) fail(409, "UPLOAD_INCOMPLETE", "存储中没有完整文件")
            asset.status = "READY"
        }
        call.ok(JSONObject().put("assetId", asset.id).put("status", asset.status).put("size", asset.size))
    }

    route("POST", "$ADMIN/learning-content/{id}/media-assets/{aid}/cancel") { call ->
        call.admin()
        val asset = call.asset()
        // A READY asset cannot be cancelled; removing an unfinished one makes later storage calls
        // answer 404.
        if (asset.status == "READY") fail(409, "ALREADY_READY", "媒体已完成上传")
        state.admin.assets.remove(asset.id)
        call.ok(JSONObject().put("assetId", asset.id).put("status", "CANCELLED"))
    }

    route("GET", "$ADMIN/learning-content/media/{aid}") { call ->
        call.admin()
        // Only READY assets, which always have bytes; a blank mime becomes
        // application/octet-stream.
        val asset = state.admin.assets[call.param("aid")]?.takeIf { it.status == "READY" } ?: fail(404, "NOT_FOUND", "媒体不存在")
        call.bytes(asset.bytes!!, asset.mime.ifBlank { "application/octet-stream" })
    }

    // The storage the tickets point at: a form POST of the whole file, or a PUT per part.
    route("POST", "/storage/learning/{aid}") { call ->
        val asset = state.admin.assets[call.param("aid")] ?: fail(404, "NOT_FOUND", "upload not found")
        // Storage needs no session: access rests on the asset's token and ticket expiry, and a
        // later POST overwrites the file.
        val parts = call.multipart().associateBy { it.name }
        if (parts["token"]?.text != asset.token || state.now() > asset.expiresAt) fail(403, "ACCESS_DENIED", "upload policy rejected")
        asset.bytes = parts["file"]?.bytes ?: fail(400, "BAD_REQUEST", "file missing")
        // The ETag header is the MD5 hex in quotes; complete compares against the bare hex.
        MockResponse().setResponseCode(204).setHeader("ETag", "\"${etag(asset.bytes!!)}\"")
    }

    route("PUT", "/storage/learning/{aid}/parts/{n}") { call ->
        val asset = state.admin.assets[call.param("aid")] ?: fail(404, "NOT_FOUND", "upload not found")
        val number = call.longParam("n").toInt()
        // The part number must be in the plan.
        val size = asset.plan[number]?.second ?: fail(404, "NOT_FOUND", "part not found")
        if (call.query("token") != asset.token || state.now() > asset.expiresAt) fail(403, "ACCESS_DENIED", "signature expired")
        // Each part must have exactly its planned size.
        if (call.bodyBytes.size.toLong() != size) fail(400, "BAD_REQUEST", "part size mismatch")
        // A repeated PUT replaces the part.
        asset.received[number] = call.bodyBytes
        MockResponse().setResponseCode(200).setHeader("ETag", "\"${etag(call.bodyBytes)}\"")
    }
}

private fun ElvozoServer.installAdminGovernanceRoutes() {
    route("POST", "$API/compliance/violations") { call ->
        call.admin()
        val user = call.account(call.body.getLong("userId"))
        // Severity must be 1 to 5; the item is filed through fileAdminItem with a required reason.
        val severity = call.body.getInt("severity")
        if (severity !in 1..5) fail(400, "VALIDATION_ERROR", "严重程度须为1～5")
        call.ok(state.fileAdminItem(state.admin.violations, user.id, JSONObject().put("severity", severity).put("reason", call.input("reason", 500, "违规说明"))))
    }

    // Each queue lists its items newest first; a review sets the status and note (an approved permission
    // application grants its permission).
    for ((path, queue, statuses) in listOf(
        Triple("violations", { s: ServerState -> s.admin.violations }, setOf("pending", "confirmed", "revoked")),
        Triple("feedback", { s: ServerState -> s.admin.userFeedback }, setOf("pending", "processing", "resolved", "rejected")),
        Triple("data-requests", { s: ServerState -> s.admin.dataRequests }, setOf("pending", "processing", "completed", "rejected")),
        Triple("permission-applications", { s: ServerState -> s.admin.permissionApplications }, setOf("pending", "approved", "rejected")),
    )) {
        route("GET", "$ADMIN/$path") { call ->
            call.admin()
            // Newest first, as the reverse of insertion order; copies add displayName, and
            // permissionName shows an unknown key as it is.
            call.ok(JSONObject().put("items", JSONArray(queue(state).values.reversed().map { item ->
                JSONObject(item.toString()).put("displayName", state.user(item.getLong("userId"))?.displayName ?: "")
                    .apply { if (has("permissionKey")) put("permissionName", PERMISSIONS[getString("permissionKey")] ?: getString("permissionKey")) }
            })))
        }
        route("PATCH", "$ADMIN/$path/{id}") { call ->
            val me = call.admin()
            val item = queue(state)[call.longParam("id")] ?: fail(404, "NOT_FOUND", "记录不存在")
            // Any listed status is accepted, including moving back to pending.
            val status = call.body.optString("status").takeIf { it in statuses } ?: fail(400, "VALIDATION_ERROR", "处理状态无效")
            val note = call.input("reviewNote", 2000, "处理说明")
            // The grant happens only on a move to approved from another status: the list starts
            // from the role defaults if unset, the key is added once, and an open-ended
            // "application" grant is recorded.
            if (path == "permission-applications" && status == "approved" && item.getString("status") != "approved") {
                val user = call.account(item.getLong("userId"))
                val key = item.getString("permissionKey").takeIf { it in PERMISSIONS } ?: fail(400, "VALIDATION_ERROR", "未知权限")
                val profile = state.admin.profile(user)
                profile.permissions = ((profile.permissions ?: ROLE_DEFAULTS[user.role].orEmpty()) + key).distinct()
                profile.permissionGrants += JSONObject().put("key", key).put("status", "active").put("source", "application")
                    .put("startsAt", isoTime(state.now())).put("expiresAt", JSONObject.NULL)
            }
            // Reviewer and review time are recorded with every review.
            call.ok(item.put("status", status).put("reviewNote", note).put("reviewerId", me.id).put("reviewedAt", isoTime(state.now())))
        }
    }

    // Settings keep their keys and kinds: a PATCH may change a flag to a flag and a count to a count.
    for ((path, settings) in listOf("$API/moderation/settings" to { s: ServerState -> s.admin.moderationSettings },
        "$ADMIN/social-settings" to { s: ServerState -> s.admin.socialSettings })) {
        route("GET", path) { call ->
            call.admin()
            call.ok(settings(state))
        }
        route("PATCH", path) { call ->
            call.admin()
            val current = settings(state)
            // Every key is checked before any write, so a failing PATCH changes nothing: a key
            // must already exist, a flag stays a Boolean and a count a number in 0..100,000.
            // groupMemberLimit 800 passes; "800" as text or an unknown key fails.
            for (key in call.body.keys()) {
                val value = call.body.get(key)
                val valid = when (current.opt(key)) { is Boolean -> value is Boolean; is Number -> value is Number && value.toLong() in 0..100_000; else -> false }
                if (!valid) fail(400, "VALIDATION_ERROR", "设置项无效：$key")
            }
            call.body.keys().forEach { current.put(it, call.body.get(it)) }
            call.ok(current)
        }
    }

    route("GET", "$ADMIN/feature-pricing") { call ->
        call.admin()
        // A feature without saved pricing shows zero prices, disabled.
        call.ok(JSONObject().put("items", JSONArray(PERMISSIONS.map { (key, name) ->
            state.admin.pricing[key] ?: JSONObject().put("featureKey", key).put("name", name).put("pricePoints", 0).put("priceCoins", 0)
                .put("freeDaily", 0).put("enabled", false).put("durationPrices", JSONObject())
        })))
    }

    route("PATCH", "$ADMIN/feature-pricing/{key}") { call ->
        call.admin()
        // The path key must be one of the ten PERMISSIONS keys.
        val key = call.param("key").takeIf { it in PERMISSIONS } ?: fail(404, "NOT_FOUND", "功能不存在")
        val body = call.body
        // pricePoints, priceCoins and freeDaily are read with getLong, so all three must be sent.
        val amounts = listOf("pricePoints", "priceCoins", "freeDaily").associateWith { body.getLong(it) }
        val prices = body.optJSONObject("durationPrices") ?: JSONObject()
        for (days in prices.keys()) {
            val price = prices.getJSONObject(days)
            // Duration keys must be 30, 90, 180, 365 or 730, each with non-negative points and
            // coins.
            if (days !in setOf("30", "90", "180", "365", "730") || price.getLong("points") < 0 || price.getLong("coins") < 0) fail(400, "VALIDATION_ERROR", "时长价格无效")
        }
        if (amounts.values.any { it !in 0..1_000_000 }) fail(400, "VALIDATION_ERROR", "价格须在0～1000000之间")
        // The name is trimmed, defaults to the permission's name and is cut to 40 characters; the
        // saved record replaces the earlier one whole.
        val pricing = JSONObject().put("featureKey", key).put("name", body.optString("name").trim().ifEmpty { PERMISSIONS.getValue(key) }.take(40))
            .put("enabled", body.getBoolean("enabled")).put("durationPrices", prices)
        amounts.forEach { (field, value) -> pricing.put(field, value) }
        state.admin.pricing[key] = pricing
        call.ok(pricing)
    }
}

/**
 * MD5 of the bytes as 32 lowercase hex characters.
 */
private fun etag(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * The asset must belong to the course in the path, else 404.
 */
private fun Call.asset(): MediaAsset =
    state.admin.assets[param("aid")]?.takeIf { it.productId == longParam("id") } ?: fail(404, "NOT_FOUND", "上传任务不存在")

/** A fresh 15-minute ticket for [asset]; multipart tickets keep the same part plan. */
private fun Call.ticket(asset: MediaAsset): JSONObject {
    // Each ticket expires 15 minutes after now, which also extends the asset's upload window.
    asset.expiresAt = state.now() + 15 * 60_000L
    val expires = Instant.ofEpochMilli(asset.expiresAt).toString()
    val storage = "${server.origin}/storage/learning/${asset.id}"
    val ticket = JSONObject().put("assetId", asset.id).put("expiresAt", expires)
    // A single-form ticket gives the storage URL and the token field; a multipart ticket lists
    // every part with its offset, size and a URL carrying the token.
    if (asset.plan.isEmpty()) return ticket.put("upload", JSONObject().put("url", storage).put("fields", JSONObject().put("token", asset.token)))
    return ticket.put("multipart", JSONObject().put("uploadId", "upload-${asset.id}").put("expiresAt", expires)
        .put("parts", JSONArray(asset.plan.map { (number, range) ->
            JSONObject().put("partNumber", number).put("offset", range.first).put("size", range.second)
                .put("url", "$storage/parts/$number?token=${asset.token}")
        })))
}

private fun JSONObject.templateCategory(category: String) {
    val labels = mapOf("beauty" to "美女跳舞", "fortune-god" to "财神爷", "koi" to "锦鲤", "animal" to "动物",
        "comedy" to "搞笑对话", "luck" to "好运祝福", "handsome" to "帅哥短片")
    // An unknown category fails before either field is written.
    put("category", category.takeIf { it in labels } ?: fail(400, "VALIDATION_ERROR", "模板分类无效")).put("categoryLabel", labels.getValue(category))
}

/** Copies the learning form into [product]; a video course is published only with a saved video. */
private fun Call.learning(product: JSONObject) {
    // Type must be article, text_course or video_course, and status pending or approved.
    val type = body.optString("productType").takeIf { it in setOf("article", "text_course", "video_course") } ?: fail(400, "VALIDATION_ERROR", "内容类型无效")
    val status = body.optString("status").takeIf { it == "pending" || it == "approved" } ?: fail(400, "VALIDATION_ERROR", "发布状态无效")
    val title = input("title", 100, "标题")
    val content = input("content", 12_000, "正文")
    // Titles need 2 to 100 characters and content 10 to 12,000.
    if (title.length < 2 || content.length < 10) fail(400, "VALIDATION_ERROR", "标题至少2字，正文至少10字")
    // The video id comes from the body if sent (null gives "") or else from the saved course, so a
    // video course can be approved in the same PATCH that attaches its video.
    val video = if (body.has("videoAssetId")) (if (body.isNull("videoAssetId")) "" else body.optString("videoAssetId")) else product.optString("videoAssetId")
    if (status == "approved" && type == "video_course" && video.isEmpty()) fail(400, "VIDEO_REQUIRED", "视频课程须先上传视频再发布")
    // A missing priceCoins reads as 0; the price must be 0 to 1,000,000.
    val price = body.optLong("priceCoins")
    if (price !in 0..1_000_000) fail(400, "VALIDATION_ERROR", "彩币价格无效")
    product.put("productType", type).put("status", status).put("title", title).put("summary", input("summary", 1000, "简介"))
        .put("content", content).put("priceCoins", price)
}
