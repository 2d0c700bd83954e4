/*
 * SERVER REPLACEMENT, recommendation area (stand-in, not part of the app): the recommendation
 * community (list, detail, likes, comments with an AI comment draft, withdraw, version history,
 * author pages, share cards, forward rewards, paid unlocks and tips in platform coins), manual
 * publishing with the publisher application, the admin list and AI pricing policies, the moderation queue, the manual publishing modes (which
 * the AI area's modes route serves) and the learning products of the marketplace. State lives in
 * RecoState; every reply is computed from it. A row is settled from the draw of its period when the lottery
 * data holds it; the list's author rankings and the author page's record come from the settled rows, and the
 * list tells the viewer what the centre may offer them (publish, review, manage).
 *
 * Rules kept: only an approved publisher (application approved by a platform admin) may publish;
 * a first publication is public at once, an edit goes back to review; withdrawn, rejected and
 * archived rows leave the public list; only a comment's author deletes it; admin routes need an
 * active real system_admin.
 */
package com.elvozo.server

import org.json.JSONArray
import org.json.JSONObject

class RecoRecommendation(val id: Long, val authorId: Long, var body: JSONObject, val createdAt: Long) {
    var status = "approved"
    var archived = false
    var contentVersion = 1
    var reviewNote = ""
    val likes = LinkedHashSet<Long>()
    val history = ArrayList<JSONObject>()
}

class RecoComment(val id: Long, val recommendationId: Long, val authorId: Long, val content: String, val createdAt: Long)

/** A moderation case: a recommendation version or a publisher application waiting for review. */
class RecoCase(val id: Long, val contentType: String, val contentId: Long, val authorId: Long, val reason: String, val createdAt: Long) {
    var decision = ""
    var reviewNote = ""
    var resolvedAt = 0L
}

class RecoState {
    val recommendations = LinkedHashMap<Long, RecoRecommendation>()
    val comments = ArrayList<RecoComment>()
    /** Publisher applications by applicant: {id, applicationKind, experience, status, reviewNote, createdAt}. */
    val applications = LinkedHashMap<Long, JSONObject>()
    val cases = LinkedHashMap<Long, RecoCase>()
    val policies = ArrayList<JSONObject>()
    /** Forward rewards already credited, as "kind:id:userId". */
    val forwardRewards = HashSet<String>()
    /** Platform coin balances by user: forward rewards credit them; unlocks and tips move coins to the author. */
    val coins = HashMap<Long, Int>()
    /** Paid rows a reader has unlocked, as "recommendationId:userId". */
    val unlocks = HashSet<String>()
    /** Learning products bought with coins, as "productId:userId". */
    val purchases = HashSet<String>()
    /** Tips by idempotency key: {recommendationId, userId, amount}. */
    val supports = LinkedHashMap<String, JSONObject>()
}

/** The coins a tip moves to the author; the amount is fixed by the platform. */
private const val SUPPORT_COINS = 10

val ServerState.reco: RecoState get() = part { RecoState() }

private const val RECO = "/api/business/recommendations"
private val RECO_GAMES = mapOf("fc3d" to "福彩3D", "pl3" to "排列3", "pl5" to "排列5", "kl8" to "快乐8", "ssq" to "双色球", "dlt" to "大乐透")

/** The manual publishing modes per game, in the shape NativeRecommendationDraft.manualModel reads. */
internal fun recoModes(game: String): JSONArray = JSONArray().apply {
    when (game) {
        "fc3d", "pl3", "pl5" -> {
            put(JSONObject().put("id", "position-1").put("name", "定位独胆").put("kind", "position").put("count", 1).put("description", "每位推荐1个号码"))
            put(JSONObject().put("id", "sum").put("name", "和值").put("kind", "sum").put("description", "推荐1至12个和值"))
        }
        "kl8" -> listOf(1, 5, 10).forEach {
            put(JSONObject().put("id", "pick-$it").put("name", "选$it").put("kind", "kl8-recommend").put("count", it).put("description", "推荐${it}个号码"))
        }
        "ssq", "dlt" -> put(JSONObject().put("id", "combo").put("name", "单式").put("kind", "lotto-combo")
            .put("primaryCount", if (game == "ssq") 6 else 5).put("secondaryCount", if (game == "ssq") 1 else 2)
            .put("count", 0).put("description", "前后区号码各一组"))
    }
}

private fun User.isPlatformAdmin() = role == "system_admin" && status == "active" && identityKind == "real"

private fun Call.platformAdmin(): User {
    val user = requireUser()
    if (!user.isPlatformAdmin()) fail(403, "FORBIDDEN", "仅平台管理员可以操作")
    return user
}

private fun ElvozoServer.recoName(userId: Long) = state.user(userId)?.displayName ?: "用户"

/** One row as the community reads it, from the viewer's side (liked, locked). */
private fun ElvozoServer.recoJson(row: RecoRecommendation, viewerId: Long): JSONObject {
    val author = state.user(row.authorId)
    val locked = row.body.optInt("priceCoins") > 0 && viewerId != row.authorId && "${row.id}:$viewerId" !in state.reco.unlocks
    val json = JSONObject(row.body.toString()).put("id", row.id).put("authorId", row.authorId).put("authorName", recoName(row.authorId))
        .put("publisherKind", if (author?.role == "owner") "owner" else "manual").put("sourceType", "manual")
        .put("status", row.status).put("archived", row.archived).put("reviewNote", row.reviewNote).put("contentVersion", row.contentVersion)
        .put("resultStatus", recoResult(row)).put("createdAt", isoTime(row.createdAt))
        .put("likeCount", row.likes.size).put("liked", viewerId in row.likes)
        .put("commentCount", state.reco.comments.count { it.recommendationId == row.id }).put("supportCount", state.reco.supports.values.count { it.getLong("recommendationId") == row.id && it.optString("kind", "m") == "m" })
        .put("locked", locked).put("unlocked", !locked)
        .put("authorProfile", JSONObject().put("authorId", row.authorId).put("avatarUrl", author?.avatarUrl ?: "").put("bio", ""))
    if (locked) json.remove("content"); if (locked) json.remove("numbers"); if (locked) json.remove("selectionRules")
    return json
}

private fun ElvozoServer.recoResult(row: RecoRecommendation) =
    recoResult(row.body.optString("lottery"), row.body.optString("issue"), row.body.optJSONObject("selectionRules"))

/**
 * The result of [rules] (a row's selection rules, an AI official record's picks) from the draw of [period] in the data
 * held, judged as the AI backtest judges a pick (every position, zone or sum has a drawn number among its picks): "hit"
 * or "miss"; "pending" until that period is drawn; "unsettleable" for a kind the replacement's publishing modes do not offer.
 */
internal fun ElvozoServer.recoResult(gameKey: String, period: String, rules: JSONObject?): String {
    val game = state.lottery.games[gameKey] ?: return "pending"
    val draw = game.draws.firstOrNull { it.period == period } ?: return "pending"
    rules ?: return "unsettleable"
    fun objects(array: JSONArray?) = List(array?.length() ?: 0) { array!!.getJSONObject(it) }
    fun ints(array: JSONArray?) = List(array?.length() ?: 0) { array!!.getString(it).toInt() }
    val drawn = draw.values.map { it.toInt() }
    val zones = game.zones(draw.values)
    val parts = when (rules.optString("kind")) {
        "position" -> objects(rules.optJSONArray("positions")).map { ints(it.optJSONArray("values")) to listOfNotNull(drawn.getOrNull(it.optInt("position") - 1)) }
        "lotto-combo" -> objects(rules.optJSONArray("zones")).map { ints(it.optJSONArray("values")) to ints(zones?.optJSONArray(it.optString("key"))) }
        "sum" -> listOf(ints(rules.optJSONArray("values")) to listOf(drawn.sum()))
        "kl8-recommend" -> listOf(ints(rules.optJSONArray("values")) to drawn)
        else -> return "unsettleable"
    }
    return if (parts.isNotEmpty() && parts.all { (picks, numbers) -> numbers.any { it in picks } }) "hit" else "miss"
}

/** An author's record over [rows] (their public rows), counting settled ones in publishing order. */
private fun ElvozoServer.recoStats(authorId: Long, rows: List<RecoRecommendation>): JSONObject {
    val results = rows.sortedBy { it.id }.map { recoResult(it) }.filter { it == "hit" || it == "miss" }
    val hits = results.count { it == "hit" }
    val total = results.size
    fun streak(result: String) = results.takeLastWhile { it == result }.size
    fun longest(result: String) = results.fold(0 to 0) { (best, run), it -> if (it == result) maxOf(best, run + 1) to run + 1 else best to 0 }.first
    // The recommendation score is the lower bound of the hit rate's Wilson interval (95%), out of 100.
    val z = 1.96; val p = if (total > 0) hits.toDouble() / total else 0.0
    val wilson = if (total == 0) 0.0 else (p + z * z / (2 * total) - z * Math.sqrt((p * (1 - p) + z * z / (4 * total)) / total)) / (1 + z * z / total)
    val author = state.user(authorId)
    return JSONObject().put("authorId", authorId).put("authorName", recoName(authorId)).put("avatarUrl", author?.avatarUrl ?: "")
        .put("total", total).put("hits", hits).put("misses", total - hits).put("hitRate", p)
        .put("currentHitStreak", streak("hit")).put("currentMissStreak", streak("miss"))
        .put("longestHitStreak", longest("hit")).put("longestMissStreak", longest("miss")).put("recommendationScore", wilson * 100)
}

/** The author boards the community list shows: authors with settled rows among [rows], by each board's key. */
private fun ElvozoServer.recoRankings(rows: List<RecoRecommendation>): JSONObject {
    val authors = rows.groupBy { it.authorId }.map { (id, own) -> recoStats(id, own) }.filter { it.getInt("total") > 0 }
    fun board(key: String) = JSONArray(authors.sortedWith(compareByDescending<JSONObject> { it.getDouble(key) }
        .thenByDescending { it.getInt("total") }.thenBy { it.getLong("authorId") }))
    return JSONObject().put("recommendation", board("recommendationScore")).put("hitStreak", board("currentHitStreak"))
        .put("hitRate", board("hitRate")).put("missStreak", board("currentMissStreak"))
}

private fun ElvozoServer.recoRow(call: Call, id: Long = call.longParam("id")): RecoRecommendation =
    state.reco.recommendations[id] ?: fail(404, "NOT_FOUND", "推荐不存在")

/** Visible to everyone when approved and not archived; always to its author and platform admins. */
private fun ElvozoServer.recoVisible(row: RecoRecommendation, viewer: User?): Boolean =
    (row.status == "approved" && !row.archived) || viewer?.id == row.authorId || viewer?.role == "system_admin"

/**
 * The platform_share metadata of a card shared into a chat, from its relative link: a manual or owner
 * recommendation someone may see or an AI official record (/jingcai.html?source=…), a learning item
 * (/business.html?view=learning&video={id}) or an invite (/invite.html, a referral link); null for any
 * other link.
 */
internal fun ElvozoServer.platformShare(url: String): JSONObject? {
    val uri = runCatching { java.net.URI(url) }.getOrNull() ?: return null
    if (uri.isAbsolute || !url.startsWith("/") || url.startsWith("//")) return null
    val query = uri.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
    val share = JSONObject().put("path", url)
    return when {
        uri.path == "/jingcai.html" && query["source"] in setOf("manual", "owner") -> {
            val id = query["recommendation"]?.toLongOrNull() ?: return null
            state.reco.recommendations[id]?.takeIf { recoVisible(it, null) } ?: return null
            share.put("kind", query["source"]).put("id", id)
        }
        uri.path == "/jingcai.html" && query["source"] == "ai" ->
            share.put("kind", "ai").put("id", query["officialRecord"]?.toLongOrNull() ?: return null)
        uri.path == "/business.html" && query["view"] == "learning" ->
            share.put("kind", "learning").put("id", query["video"]?.toLongOrNull() ?: return null)
        uri.path == "/invite.html" || (uri.path == "/business.html" && "referralToken" in query) -> share.put("kind", "invite")
        else -> null
    }
}

/** Moves [amount] coins from [fromId] to [toId]; refused when the balance is short. */
private fun ElvozoServer.recoPay(fromId: Long, toId: Long, amount: Int) {
    val balance = state.reco.coins[fromId] ?: 0
    if (balance < amount) fail(409, "INSUFFICIENT_COINS", "彩币余额不足（当前${balance}彩币）")
    state.reco.coins[fromId] = balance - amount
    state.reco.coins.merge(toId, amount, Int::plus)
}

/** The tip page's defaults: the fixed amount, the tipper's balance and a comment naming the author. */
internal fun ElvozoServer.supportDefaults(me: User, authorName: String): JSONObject =
    JSONObject().put("supportCoins", SUPPORT_COINS).put("balance", state.reco.coins[me.id] ?: 0).put("defaultComment", "支持${authorName}的用心分析")

/**
 * A tip on [kind] ("m" manual, "a" AI official) record [id]: moves the fixed amount to [authorId]; a
 * repeated idempotency key is the same tip, answered again and charged once.
 */
internal fun ElvozoServer.recoSupport(call: Call, me: User, kind: String, id: Long, authorId: Long): JSONObject {
    val key = call.body.optString("idempotencyKey").takeIf { it.isNotBlank() } ?: fail(422, "VALIDATION_ERROR", "缺少请求编号")
    val repeat = state.reco.supports[key]?.also {
        if (it.getLong("userId") != me.id || it.getLong("recommendationId") != id || it.optString("kind", "m") != kind) fail(409, "CONFLICT", "请求编号已被使用")
    }
    if (repeat == null) {
        recoPay(me.id, authorId, SUPPORT_COINS)
        state.reco.supports[key] = JSONObject().put("recommendationId", id).put("kind", kind).put("userId", me.id).put("amount", SUPPORT_COINS)
            .put("comment", call.body.optString("comment").trim().take(200))
    }
    return JSONObject().put("status", "credited").put("credited", SUPPORT_COINS).put("charged", if (repeat == null) SUPPORT_COINS else 0)
        .put("balance", state.reco.coins[me.id] ?: 0)
}

/**
 * The forward reward for [kind] ("m" manual, "a" AI official) record [id]: credited once per sharer, and only
 * for this sharer's card of that record sent into a chat (its platform_share names the record).
 */
internal fun ElvozoServer.forwardReward(call: Call, me: User, kind: String, id: Long): JSONObject {
    state.chat.messages.firstOrNull { it.id == call.body.optLong("messageId") && it.senderId == me.id }
        ?.metadata?.optJSONObject("platform_share")?.takeIf { it.optLong("id") == id && (it.optString("kind") == "ai") == (kind == "a") }
        ?: fail(409, "NOT_SHARED", "未找到已发送的推荐卡片")
    val first = state.reco.forwardRewards.add("$kind:$id:${me.id}")
    if (first) state.reco.coins.merge(me.id, 5, Int::plus)
    return JSONObject().put("status", "credited").put("rewarded", if (first) 5 else 0)
}

private fun ElvozoServer.recoHistory(row: RecoRecommendation, event: String) {
    row.history += JSONObject().put("id", state.newId("reco-history")).put("event", event).put("contentVersion", row.contentVersion)
        .put("createdAt", isoTime(state.now())).put("snapshot", JSONObject(row.body.toString()))
}

/** Checks a publish or edit body as the publish screen builds it, and keeps only its fields. */
private fun recoBody(body: JSONObject): JSONObject {
    val lottery = body.optString("lottery")
    if (lottery !in RECO_GAMES) fail(422, "VALIDATION_ERROR", "彩种无效")
    if (!Regex("[0-9]{5,12}").matches(body.optString("issue"))) fail(422, "VALIDATION_ERROR", "期号无效")
    val title = body.optString("title").trim(); val content = body.optString("content").trim()
    if (title.length !in 1..80 || content.length !in 1..8000) fail(422, "VALIDATION_ERROR", "标题最多80字，正文最多8000字")
    if (body.optString("numbers").isBlank() || body.optJSONObject("selectionRules") == null) fail(422, "VALIDATION_ERROR", "缺少推荐号码")
    if (!body.optBoolean("publicationConfirmed")) fail(422, "VALIDATION_ERROR", "请确认发布须知")
    val price = body.optInt("priceCoins")
    if (price !in 0..1000) fail(422, "VALIDATION_ERROR", "价格无效")
    return JSONObject().put("lottery", lottery).put("issue", body.getString("issue")).put("title", title).put("content", content)
        .put("playKey", body.optString("playKey")).put("numbers", body.getString("numbers"))
        .put("selectionRules", body.getJSONObject("selectionRules")).put("priceCoins", price)
}

private fun ElvozoServer.recoCase(type: String, contentId: Long, authorId: Long, reason: String) {
    state.reco.cases.values.filter { it.contentType == type && it.contentId == contentId && it.resolvedAt == 0L }
        .forEach { state.reco.cases.remove(it.id) }
    val case = RecoCase(state.newId("reco-case"), type, contentId, authorId, reason, state.now())
    state.reco.cases[case.id] = case
}

fun ElvozoServer.installRecoRoutes() {
    route("GET", RECO) { call ->
        val viewer = call.actor()
        val scope = call.query("scope") ?: "public"
        if (scope == "admin") call.platformAdmin()
        val lottery = call.query("lottery")?.takeIf { it.isNotBlank() && it != "all" }
        val status = call.query("status")?.takeIf { it.isNotBlank() && it != "all" }
        val search = call.query("search").orEmpty().trim()
        val archived = call.query("archived") in setOf("1", "true")
        val before = call.query("beforeId")?.toLongOrNull()?.takeIf { it > 0 } ?: Long.MAX_VALUE
        val limit = (call.query("limit")?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val rows = state.reco.recommendations.values.filter { row ->
            when (scope) {
                "mine" -> row.authorId == viewer.id
                "admin" -> row.archived == archived && (status == null || row.status == status)
                else -> row.status == "approved" && !row.archived
            } && (lottery == null || row.body.optString("lottery") == lottery) &&
                (search.isEmpty() || row.body.optString("title").contains(search) || recoName(row.authorId).contains(search))
        }.sortedByDescending { it.id }.filter { it.id < before }
        val page = rows.take(limit)
        val public = state.reco.recommendations.values.filter { it.status == "approved" && !it.archived && (lottery == null || it.body.optString("lottery") == lottery) }
        call.ok(JSONObject().put("recommendations", call.array(page.map { recoJson(it, viewer.id) }))
            .put("rankings", recoRankings(public))
            // What the centre offers this user: publishing to an approved publisher, review and management to a platform admin.
            .put("permissions", JSONObject().put("canPublish", state.reco.applications[viewer.id]?.optString("status") == "approved")
                .put("canReview", call.user?.isPlatformAdmin() == true).put("canManage", call.user?.isPlatformAdmin() == true))
            .put("availablePlays", call.array(page.map { it.body.optString("playKey") }.filter { it.isNotBlank() }.distinct()))
            .put("authenticated", true).put("hasMore", rows.size > page.size)
            .put("nextBeforeId", if (rows.size > page.size) page.last().id else 0)
            .put("unreadReviewCount", 0))
    }

    route("POST", RECO) { call ->
        val me = call.actor()
        if (state.reco.applications[me.id]?.optString("status") != "approved") fail(403, "PUBLISHER_REQUIRED", "请先申请并通过发布者资格审核")
        val row = RecoRecommendation(state.newId("recommendation"), me.id, recoBody(call.body), state.now())
        state.reco.recommendations[row.id] = row
        recoHistory(row, "published")
        call.ok(JSONObject().put("id", row.id).put("status", row.status))
    }

    route("PUT", "$RECO/{id}") { call ->
        val me = call.actor()
        val row = recoRow(call)
        if (row.authorId != me.id && me.role != "system_admin") fail(403, "FORBIDDEN", "只能修改自己的推荐")
        if (row.status !in setOf("rejected", "withdrawn")) fail(409, "NOT_EDITABLE", "仅未通过审核或已撤回的推荐可以修改")
        row.body = recoBody(call.body)
        row.contentVersion += 1
        row.status = "pending"
        recoHistory(row, "edited")
        recoCase("recommendation", row.id, row.authorId, "推荐内容修改后重新审核")
        call.ok(JSONObject().put("id", row.id).put("status", row.status))
    }

    route("GET", "/api/business/public/recommendations/{id}") { call ->
        val row = recoRow(call)
        if (!recoVisible(row, call.user)) fail(404, "NOT_FOUND", "推荐不存在或已下架")
        call.ok(JSONObject().put("recommendation", recoJson(row, call.user?.id ?: 0L)))
    }

    route("GET", "/api/business/public/recommendations/{id}/comments") { call ->
        val row = recoRow(call)
        if (!recoVisible(row, call.user)) fail(404, "NOT_FOUND", "推荐不存在或已下架")
        call.ok(JSONObject().put("comments", call.array(state.reco.comments.filter { it.recommendationId == row.id }.sortedByDescending { it.id }.take(50).map {
            JSONObject().put("id", it.id).put("authorId", it.authorId).put("authorName", recoName(it.authorId))
                .put("avatarUrl", state.user(it.authorId)?.avatarUrl ?: "").put("content", it.content).put("createdAt", isoTime(it.createdAt))
        })))
    }

    route("POST", "$RECO/{id}/comments") { call ->
        val me = call.actor()
        val row = recoRow(call)
        if (!recoVisible(row, me) || row.status != "approved") fail(404, "NOT_FOUND", "推荐不存在或已下架")
        val expected = call.body.optLong("expectedAuthorId")
        if (expected > 0 && expected != me.id) fail(409, "IDENTITY_CHANGED", "评论身份已变化")
        val content = call.body.optString("content").trim()
        if (content.isEmpty() || content.length > 1000) fail(422, "VALIDATION_ERROR", "评论最多1000字")
        val comment = RecoComment(state.newId("reco-comment"), row.id, me.id, content, state.now())
        state.reco.comments += comment
        call.ok(JSONObject().put("id", comment.id).put("status", "published"))
    }

    route("DELETE", "$RECO/{id}/comments/{cid}") { call ->
        val me = call.actor()
        val comment = state.reco.comments.firstOrNull { it.id == call.longParam("cid") && it.recommendationId == call.longParam("id") }
            ?: fail(404, "NOT_FOUND", "评论不存在")
        if (comment.authorId != me.id) fail(403, "FORBIDDEN", "只能删除自己的评论")
        state.reco.comments.remove(comment)
        call.ok(JSONObject().put("deleted", true))
    }

    // The comment assistant (a stand-in for the AI service): a draft built from the row's own fields.
    route("POST", "$RECO/{id}/comment-draft") { call ->
        val me = call.actor()
        val row = recoRow(call)
        if (!recoVisible(row, me)) fail(404, "NOT_FOUND", "推荐不存在或已下架")
        val body = row.body
        val content = "看了「${body.optString("title")}」：${RECO_GAMES[body.optString("lottery")]}第${body.optString("issue")}期" +
            "${body.optString("playKey")}推荐${body.optString("numbers")}，思路清楚，仅供参考，理性购彩。"
        call.ok(JSONObject().put("authorId", me.id).put("recommendationId", row.id).put("content", content))
    }

    route("POST", "$RECO/{id}/like") { call ->
        val me = call.actor()
        val row = recoRow(call)
        if (!recoVisible(row, me)) fail(404, "NOT_FOUND", "推荐不存在或已下架")
        if (call.body.optBoolean("liked")) row.likes += me.id else row.likes -= me.id
        call.ok(JSONObject().put("recommendation", recoJson(row, me.id)))
    }

    route("POST", "$RECO/{id}/unlock") { call ->
        val me = call.actor()
        val row = recoRow(call)
        if (!recoVisible(row, me) || row.status != "approved") fail(404, "NOT_FOUND", "推荐不存在或已下架")
        val price = row.body.optInt("priceCoins")
        if (price > 0 && me.id != row.authorId && "${row.id}:${me.id}" !in state.reco.unlocks) {
            recoPay(me.id, row.authorId, price)
            state.reco.unlocks += "${row.id}:${me.id}"
        }
        call.ok(JSONObject().put("unlocked", true).put("balance", state.reco.coins[me.id] ?: 0))
    }

    route("GET", "$RECO/{id}/support") { call ->
        val me = call.actor()
        val row = recoRow(call)
        if (!recoVisible(row, me)) fail(404, "NOT_FOUND", "推荐不存在或已下架")
        call.ok(supportDefaults(me, recoName(row.authorId)))
    }

    // A repeated idempotency key is the same tip: it is answered again and charged once.
    route("POST", "$RECO/{id}/support") { call ->
        val me = call.actor()
        val row = recoRow(call)
        if (!recoVisible(row, me) || row.status != "approved") fail(404, "NOT_FOUND", "推荐不存在或已下架")
        if (row.authorId == me.id) fail(422, "VALIDATION_ERROR", "不能打赏自己的推荐")
        call.ok(recoSupport(call, me, "m", row.id, row.authorId))
    }

    route("POST", "$RECO/{id}/withdraw") { call ->
        val me = call.actor()
        val row = recoRow(call)
        if (row.authorId != me.id) fail(403, "FORBIDDEN", "只能撤回自己的推荐")
        row.status = "withdrawn"
        recoHistory(row, "withdrawn")
        call.ok(JSONObject().put("id", row.id).put("status", row.status))
    }

    route("GET", "$RECO/{id}/history") { call ->
        val me = call.actor()
        val row = recoRow(call)
        if (row.authorId != me.id && me.role != "system_admin") fail(403, "FORBIDDEN", "只能查看自己的推荐记录")
        val before = call.query("beforeId")?.toLongOrNull()?.takeIf { it > 0 } ?: Long.MAX_VALUE
        val limit = (call.query("limit")?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val rows = row.history.sortedByDescending { it.getLong("id") }.filter { it.getLong("id") < before }
        val page = rows.take(limit)
        call.ok(JSONObject().put("history", JSONArray(page)).put("hasMore", rows.size > page.size)
            .put("nextBeforeId", if (rows.size > page.size) page.last().getLong("id") else 0))
    }

    route("POST", "$RECO/{id}/restore") { call ->
        call.platformAdmin()
        val row = recoRow(call)
        row.archived = false
        call.ok(recoJson(row, 0))
    }

    // The admin console's cleanup: a deleted recommendation is archived, its history kept.
    route("DELETE", "$RECO/{id}") { call ->
        call.platformAdmin()
        val row = recoRow(call)
        row.archived = true
        call.ok(JSONObject().put("id", row.id).put("archived", true))
    }

    route("POST", "$RECO/batch-delete") { call ->
        call.platformAdmin()
        val ids = call.body.optJSONArray("ids") ?: JSONArray()
        val rows = (0 until ids.length()).map { state.reco.recommendations[ids.getLong(it)] ?: fail(404, "NOT_FOUND", "推荐不存在") }
        rows.forEach { it.archived = true; it.reviewNote = call.body.optString("reason") }
        call.ok(JSONObject().put("archived", rows.size))
    }

    route("GET", "/api/business/recommendation-publisher/application") { call ->
        val me = call.actor()
        call.ok(JSONObject().put("application", state.reco.applications[me.id] ?: JSONObject.NULL))
    }

    route("POST", "/api/business/recommendation-publisher/application") { call ->
        val me = call.actor()
        val experience = call.body.optString("experience").trim()
        if (experience.length !in 20..2000) fail(422, "VALIDATION_ERROR", "请填写20至2000字的推荐经验")
        if (state.reco.applications[me.id]?.optString("status") in setOf("pending", "approved")) fail(409, "APPLICATION_EXISTS", "资格申请已提交")
        val application = JSONObject().put("id", state.newId("publisher-application")).put("applicationKind", call.body.optString("applicationKind", "manual"))
            .put("experience", experience).put("status", "pending").put("reviewNote", "").put("createdAt", isoTime(state.now()))
        state.reco.applications[me.id] = application
        recoCase("publisher_application", application.getLong("id"), me.id, "发布者资格申请")
        call.ok(JSONObject().put("application", application))
    }

    route("GET", "/api/business/moderation/cases") { call ->
        call.platformAdmin()
        val resolved = call.query("status") == "resolved"
        val kind = call.query("contentKind")?.takeIf { it.isNotBlank() && it != "all" }
        val before = call.query("beforeId")?.toLongOrNull()?.takeIf { it > 0 } ?: Long.MAX_VALUE
        val limit = (call.query("limit")?.toIntOrNull() ?: 50).coerceIn(1, 100)
        val all = state.reco.cases.values.filter { kind == null || it.contentType == kind }
        val rows = all.filter { (it.resolvedAt > 0) == resolved && it.id < before }.sortedByDescending { it.id }
        val page = rows.take(limit)
        call.ok(JSONObject().put("cases", call.array(page.map { case ->
            val json = JSONObject().put("id", case.id).put("contentType", case.contentType).put("authorName", recoName(case.authorId))
                .put("createdAt", isoTime(case.createdAt)).put("reason", case.reason).put("decision", case.decision)
                .put("reviewNote", case.reviewNote).put("resolvedAt", if (case.resolvedAt > 0) isoTime(case.resolvedAt) else "")
            if (case.contentType == "recommendation") state.reco.recommendations[case.contentId]?.let {
                json.put("contentAvailable", true).put("contentData", recoJson(it, it.authorId))
            } else state.reco.applications[case.authorId]?.let {
                json.put("contentAvailable", true).put("contentPreview", it.optString("experience"))
            }
            json
        })).put("hasMore", rows.size > page.size).put("nextBeforeId", if (rows.size > page.size) page.last().id else 0)
            .put("pendingCount", all.count { it.resolvedAt == 0L }).put("resolvedCount", all.count { it.resolvedAt > 0 }))
    }

    route("POST", "/api/business/moderation/cases/{id}/review") { call ->
        call.platformAdmin()
        val case = state.reco.cases[call.longParam("id")] ?: fail(404, "NOT_FOUND", "审核记录不存在")
        if (case.resolvedAt > 0) fail(409, "ALREADY_REVIEWED", "该记录已审核")
        val decision = call.body.optString("decision")
        if (decision !in setOf("approved", "changes_requested", "rejected")) fail(422, "VALIDATION_ERROR", "审核决定无效")
        val note = call.body.optString("reviewNote")
        if (decision != "approved" && note.isBlank()) fail(422, "VALIDATION_ERROR", "请填写审核意见")
        case.decision = decision; case.reviewNote = note; case.resolvedAt = state.now()
        if (case.contentType == "recommendation") state.reco.recommendations[case.contentId]?.let {
            it.status = if (decision == "approved") "approved" else "rejected"; it.reviewNote = note
            recoHistory(it, "reviewed")
        } else state.reco.applications[case.authorId]?.let {
            it.put("status", if (decision == "approved") "approved" else "rejected").put("reviewNote", note)
        }
        call.ok(JSONObject().put("ok", true).put("decision", decision).put("id", case.id))
    }

    route("GET", "/api/business/ai-recommendation-pricing") { call ->
        call.platformAdmin()
        call.ok(JSONObject().put("policies", JSONArray(state.reco.policies)))
    }

    // One policy per game and play; saving the same pair again updates it.
    route("POST", "/api/business/ai-recommendation-pricing") { call ->
        call.platformAdmin()
        val body = call.body
        val lottery = body.optString("lottery")
        if (lottery !in RECO_GAMES && lottery != "jc") fail(422, "VALIDATION_ERROR", "彩种无效")
        if (body.optInt("priceCoins", -1) !in 0..100000 || body.optInt("releaseHour", -1) !in 0..23) fail(422, "VALIDATION_ERROR", "价格或公开时间无效")
        val play = body.optString("playKey").trim()
        val policy = state.reco.policies.firstOrNull { it.optString("lottery") == lottery && it.optString("playKey") == play }
            ?: JSONObject().put("id", state.newId("pricing-policy")).put("lottery", lottery).put("playKey", play).also { state.reco.policies += it }
        policy.put("displayName", body.optString("displayName").trim()).put("priceCoins", body.getInt("priceCoins"))
            .put("releaseHour", body.getInt("releaseHour")).put("enabled", body.optBoolean("enabled"))
        call.ok(JSONObject().put("policy", policy))
    }

    route("GET", "/api/business/public/recommendation-authors/{id}") { call ->
        val id = call.longParam("id")
        state.user(id) ?: fail(404, "NOT_FOUND", "作者不存在")
        val lottery = call.query("lottery")?.takeIf { it.isNotBlank() && it != "all" }
        val play = call.query("playKey")?.takeIf { it.isNotBlank() && it != "all" }
        val offset = (call.query("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val rows = state.reco.recommendations.values.filter {
            it.authorId == id && it.status == "approved" && !it.archived &&
                (lottery == null || it.body.optString("lottery") == lottery) && (play == null || it.body.optString("playKey") == play)
        }.sortedByDescending { it.id }
        val page = rows.drop(offset).take(20)
        val next = offset + page.size
        val stats = recoStats(id, rows)
        val profile = JSONObject(stats.toString()).put("bio", "").put("publishedCount", rows.size)
        call.ok(JSONObject(stats.toString()).put("profile", profile).put("publishedCount", rows.size)
            .put("publications", call.array(page.map { recoJson(it, call.user?.id ?: 0L) }))
            .put("hasMore", next < rows.size).put("nextCursor", if (next < rows.size) next else 0))
    }

    route("GET", "/api/business/public/recommendation-shares/{kind}/{key}") { call ->
        val kind = call.param("kind")
        if (kind !in setOf("m", "o")) fail(404, "NOT_FOUND", "分享内容不存在")
        val row = state.reco.recommendations[call.param("key").toLongOrNull() ?: 0L]?.takeIf { recoVisible(it, null) }
            ?: fail(404, "NOT_FOUND", "分享内容不存在")
        call.ok(JSONObject().put("label", if (kind == "o") "店主推荐" else "人工推荐").put("title", row.body.optString("title"))
            .put("summary", "${recoName(row.authorId)} · ${RECO_GAMES[row.body.optString("lottery")]} · 第${row.body.optString("issue")}期")
            .put("url", "https://app.example/s/$kind/${row.id}").put("imageUrl", "https://app.example/assets/app-brand/share-card.png"))
    }

    // One credited reward per sharer and recommendation; the amount is fixed by the platform.
    route("POST", "$RECO/{id}/forward-reward") { call ->
        val me = call.actor()
        val row = recoRow(call)
        if (!recoVisible(row, me)) fail(404, "NOT_FOUND", "推荐不存在或已下架")
        call.ok(forwardReward(call, me, "m", row.id))
    }

    route("GET", "/api/business/marketplace/products") { call ->
        val me = call.actor()
        val type = call.query("type")?.takeIf { it.isNotBlank() }
        val size = (call.query("size")?.toIntOrNull() ?: 8).coerceIn(1, 50)
        val products = state.admin.products.values.filter { it.optString("status") == "approved" && (type == null || it.optString("productType") == type) }.take(size)
        call.ok(JSONObject().put("products", call.array(products.map { learningProductJson(it, me.id) })).put("hasMore", false)
            .put("wallet", JSONObject().put("balance", state.reco.coins[me.id] ?: 0)))
    }

    route("GET", "/api/business/marketplace/products/{id}") { call ->
        val me = call.actor()
        val product = state.admin.products[call.longParam("id")]?.takeIf { it.optString("status") == "approved" } ?: fail(404, "NOT_FOUND", "课程不存在或已下架")
        call.ok(learningProductJson(product, me.id))
    }

    // A playable address for the quality the player asks for, once the product is open to the viewer.
    route("POST", "/api/business/marketplace/products/{id}/media-ticket") { call ->
        val product = state.admin.products[call.longParam("id")]?.takeIf { it.optString("status") == "approved" } ?: fail(404, "NOT_FOUND", "课程不存在或已下架")
        val media = learningProductJson(product, call.actor().id).optString("mediaUrl").ifBlank { fail(403, "PURCHASE_REQUIRED", "请先解锁课程") }
        call.ok(JSONObject().put("url", "$media?quality=${call.body.optString("quality")}"))
    }

    // A paid learning product is bought once with platform coins.
    route("POST", "/api/business/marketplace/products/{id}/purchase") { call ->
        val me = call.actor()
        val product = state.admin.products[call.longParam("id")]?.takeIf { it.optString("status") == "approved" } ?: fail(404, "NOT_FOUND", "课程不存在或已下架")
        val price = product.optInt("priceCoins")
        val key = "${product.getLong("id")}:${me.id}"
        if (price > 0 && key !in state.reco.purchases) {
            val balance = state.reco.coins[me.id] ?: 0
            if (balance < price) fail(409, "INSUFFICIENT_COINS", "彩币余额不足（当前${balance}彩币）")
            state.reco.coins[me.id] = balance - price
            state.reco.purchases += key
        }
        call.ok(learningProductJson(product, me.id).put("balance", state.reco.coins[me.id] ?: 0))
    }

}

/** A learning product as [viewerId] sees it; paid media stays locked until bought. */
private fun ElvozoServer.learningProductJson(product: JSONObject, viewerId: Long): JSONObject {
    val price = product.optInt("priceCoins")
    val open = price == 0 || "${product.getLong("id")}:$viewerId" in state.reco.purchases
    return JSONObject().put("id", product.getLong("id")).put("productType", product.optString("productType", "article"))
        .put("title", product.optString("title")).put("summary", product.optString("summary")).put("content", if (open) product.optString("content") else "")
        .put("priceCoins", price).put("coverUrl", JSONObject.NULL).put("mediaUrl", if (open) product.optString("mediaUrl") else "")
        .put("purchased", open).put("canPurchase", price > 0).put("sdReady", false)
        .put("createdAt", product.optString("createdAt")).put("updatedAt", product.optString("createdAt"))
}
