/*
 * SERVER REPLACEMENT: the AI assistant and the AI lottery recommendations, as NativeAiEngine,
 * NativeAiFavoriteStore and NativeAiRecommendationActivity call them. Each account has one
 * conversation; the assistant's reply is a small rule over the question and the draws the server
 * holds (it repeats the question, names the latest draw of the game the question names, and for a
 * recommendation computes the most frequent numbers of the last 30 draws, shown only once paid).
 * Streamed replies go out as server-sent events, sent slowly enough that a turn can be cancelled;
 * a cancelled turn's reply is taken out of the history. Payments stay unpaid: there is no Alipay
 * channel here, the payment status answers unpaid and unlock refuses until a test marks the
 * answer paid (state.ai.paid). Business commands open drafts (the group-buy screen, the AI media
 * studio); making a video waits for a confirmation and then creates a queued video job.
 * Recommendation models are computed per algorithm (hot: the long window, recent: the recent
 * window) with a backtest that uses only the draws before each one, and its analysis in words (the window, the period
 * it runs to and how often each picked number came in it). The AI media studio keeps uploaded assets (the uploader holds the right to
 * them), consents to the current legal document, voice and persona profiles (built at once by the
 * provider here) and video jobs (prechecked, then confirmed; each read moves a running job one stage
 * on); its writes answer a repeated Idempotency-Key with the first answer. Speech recognition
 * stand-in (there is no speech engine here): an audio asset's transcript is its bytes read as UTF-8
 * text, and a recording that is not UTF-8 text has an empty transcript.
 */
package com.elvozo.server

import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class AiMessage(val id: Long, val role: String, val content: String, val requestId: String, val at: Long) {
    var recommendation: JSONObject? = null

    fun json(): JSONObject = JSONObject().put("messageId", id).put("eventSeq", id).put("role", role).put("content", content)
        .put("requestId", requestId).put("timestampUnixMs", at).put("recommendation", recommendation ?: JSONObject.NULL)
}

class AiState {
    /** One conversation per account: its messages in order. */
    val conversations = LinkedHashMap<Long, ArrayList<AiMessage>>()
    /** Turns whose reply is still streaming: turnId to (user, reply message). */
    val turns = LinkedHashMap<String, Pair<Long, AiMessage>>()
    /** Locked recommendations: answerId to (user, groups). */
    val answers = LinkedHashMap<String, Pair<Long, JSONArray>>()
    /** Answers a test has marked paid; nothing in the app or on this server pays one. */
    val paid = LinkedHashSet<String>()
    /** Confirmations waiting for a decision: id to (user, token, command payload). */
    val confirmations = LinkedHashMap<String, Triple<Long, String, JSONObject>>()
    val favorites = LinkedHashMap<Long, Pair<Long, JSONObject>>()
    val videoJobs = LinkedHashMap<String, JSONObject>()
    /** Official recommendation records: id to record (with its owner-independent game and mode). */
    val official = LinkedHashMap<Long, JSONObject>()

    fun conversationId(userId: Long) = "ai-$userId"
}

/** The AI media studio: uploaded assets (with the uploader's right to them), consents, profiles and video jobs. */
class AiMediaState {
    /** The legal document a consent accepts. */
    val legal: JSONObject = JSONObject().put("id", "ai-media-terms").put("version", "2025.1").put("title", "AI数字人服务授权协议")
        .put("summary", "授权使用本人形象与声音生成营销视频，可随时撤回；撤回后新任务与导出停止。")
    val assets = LinkedHashMap<String, Pair<Long, JSONObject>>()
    val assetBytes = HashMap<String, ByteArray>()
    val consents = LinkedHashMap<String, Pair<Long, JSONObject>>()
    val profiles = LinkedHashMap<String, Pair<Long, JSONObject>>()
    val videoJobs = LinkedHashMap<String, Pair<Long, JSONObject>>()
    /** Writes already answered, by idempotency key, so a repeated write gets the same answer. */
    val answered = LinkedHashMap<String, JSONObject>()
}

val ServerState.ai: AiState get() = part { AiState() }
val ServerState.aiMedia: AiMediaState get() = part { AiMediaState() }

private fun <T> owned(map: Map<String, Pair<Long, T>>, userId: Long): List<T> = map.values.filter { it.first == userId }.map { it.second }

/** Answers a repeated write with the first answer given under its Idempotency-Key. */
private fun Call.once(answer: () -> JSONObject): MockResponse {
    val key = header("Idempotency-Key") ?: fail(400, "IDEMPOTENCY_KEY_REQUIRED", "缺少幂等键")
    return ok(state.aiMedia.answered.getOrPut(key, answer))
}

private val AI_MODES = mapOf(
    "digit" to listOf(
        JSONObject().put("id", "position").put("name", "定位").put("variableBase", true).put("minValueCount", 1).put("maxValueCount", 9).put("defaultValueCount", 5),
        JSONObject().put("id", "sum").put("name", "和值").put("variableBase", true).put("minValueCount", 1).put("maxValueCount", 10).put("defaultValueCount", 5),
    ),
    "zone" to listOf(JSONObject().put("id", "zone").put("name", "号码").put("variableBase", true).put("minValueCount", 1).put("maxValueCount", 20).put("defaultValueCount", 8)),
)

private fun modesOf(game: LotteryGame) = if (game.key in setOf("fc3d", "pl3", "pl5")) AI_MODES.getValue("digit") else AI_MODES.getValue("zone")

private val ZONE_NAMES = mapOf("red" to "红球", "blue" to "蓝球", "front" to "前区", "back" to "后区")

/** The parts a draw is judged on for a mode: one list per position, the sum, or one list per zone. */
private fun parts(game: LotteryGame, draw: Draw, mode: String): List<List<Int>> {
    val values = draw.values.map { it.toInt() }
    return when (mode) {
        "sum" -> listOf(listOf(values.sum()))
        "zone" -> game.zones(draw.values)?.let { zones -> zones.keys().asSequence().map { key -> zones.getJSONArray(key).let { a -> List(a.length()) { a.getString(it).toInt() } } }.toList() } ?: listOf(values)
        else -> values.map { listOf(it) }
    }
}

private fun hottest(window: List<List<List<Int>>>, count: Int): List<List<Int>> = List(window.first().size) { part ->
    window.flatMap { it[part] }.groupingBy { it }.eachCount().entries
        .sortedWith(compareByDescending<Map.Entry<Int, Int>> { it.value }.thenBy { it.key }).take(count).map { it.key }.sorted()
}

private fun picksText(picks: List<List<Int>>) = picks.joinToString(" | ") { it.joinToString(" ") }

private fun nextPeriod(game: LotteryGame) = game.draws.last().period.toLong().plus(1).toString()

/** When the next period's official record stands fixed: 21:00, when sales stop, on the game's first draw day after its last draw. */
private fun freezeDeadline(game: LotteryGame): String {
    val weekdays = mapOf("dlt" to setOf(1, 3, 6), "ssq" to setOf(2, 4, 7))[game.key]
    val day = generateSequence(LocalDate.parse(game.draws.last().date).plusDays(1)) { it.plusDays(1) }.first { weekdays == null || it.dayOfWeek.value in weekdays }
    return day.atTime(21, 0).atOffset(ZoneOffset.ofHours(8)).toString()
}

/** One analysis per algorithm, as the public model endpoint answers. */
private fun aiModel(game: LotteryGame, options: JSONObject): JSONObject {
    // The modes list also names the manual publishing modes; each is computed as the AI mode of its kind.
    val manual = recoModes(game.key).let { list -> List(list.length()) { list.getJSONObject(it) } }.firstOrNull { it.getString("id") == options.optString("modeId") }
    val mode = modesOf(game).firstOrNull { it.getString("id") == options.optString("modeId") }
        ?: manual?.let { m -> modesOf(game).first { it.getString("id") == m.getString("kind") || it.getString("id") == "zone" }.let { JSONObject(it.toString()).put("id", m.getString("id")).put("name", m.getString("name")).put("kind", it.getString("id")) } }
        ?: fail(400, "UNKNOWN_MODE", "该彩种没有这个玩法")
    val aiKind = mode.optString("kind", mode.getString("id"))
    val draws = game.draws.map { parts(game, it, aiKind) }
    // The mode and the picks as NativeRecommendationDraft reads them to publish one: a publishing kind, and positions, zones or values.
    val zoneKeys = game.zones(game.draws.last().values)?.keys()?.asSequence()?.toList()
    val published = JSONObject(mode.toString()).put("kind", if (aiKind != "zone") aiKind else if (zoneKeys != null) "lotto-combo" else "kl8-recommend")
    fun selection(picks: List<List<Int>>): JSONObject = when {
        aiKind == "position" -> JSONObject().put("positions", JSONArray(picks.mapIndexed { i, p -> JSONObject().put("position", i + 1).put("values", JSONArray(p)) }))
        aiKind == "zone" && zoneKeys != null -> JSONObject().put("zones", JSONArray(picks.mapIndexed { i, p -> JSONObject().put("key", zoneKeys[i]).put("values", JSONArray(p)) }))
        else -> JSONObject().put("values", JSONArray(picks.flatten()))
    }
    val count = options.optInt("valueCount", manual?.optInt("count")?.takeIf { it > 0 } ?: mode.optInt("defaultValueCount")).coerceIn(1, mode.optInt("maxValueCount"))
    val tested = options.optInt("backtestCount", 10).coerceIn(0, draws.size - 1)
    val windows = listOf(Triple("hot", "长期热号", options.optInt("longWindow", 30)), Triple("recent", "近期热号", options.optInt("recentWindow", 10)))
    val algorithms = windows.map { (id, name, size) ->
        val window = size.coerceAtLeast(1)
        val history = JSONArray()
        var hits = 0; var streak = 0; var best = 0
        for (index in draws.size - tested until draws.size) {
            val picks = hottest(draws.subList(0, index).takeLast(window), count)
            val hit = picks.indices.all { part -> draws[index][part].any { it in picks[part] } }
            if (hit) { hits++; streak++; best = maxOf(best, streak) } else streak = 0
            val draw = game.draws[index]
            history.put(JSONObject().put("period", draw.period).put("date", draw.date).put("drawValues", JSONArray(draw.values))
                .put("draw", draw.values.joinToString(" ")).put("recommendationText", picksText(picks)).put("hit", hit).put("streakCount", if (hit) streak else 0))
        }
        val seen = draws.takeLast(window)
        val picks = hottest(seen, count)
        // The analysis in words: the window, the period it runs to, and each place's picks with how often each came in it.
        val reasons = "取近${seen.size}期（截至第${game.draws.last().period}期）开奖，按出现次数取号。" + picks.indices.joinToString("；") { part ->
            val times = seen.flatMap { it[part] }.groupingBy { it }.eachCount()
            val place = when {
                aiKind == "position" -> "第${part + 1}位"
                aiKind == "zone" && zoneKeys != null -> ZONE_NAMES[zoneKeys[part]] ?: zoneKeys[part]
                else -> mode.getString("name")
            }
            "$place：" + picks[part].joinToString("、") { "$it（${times[it] ?: 0}次）" }
        }
        JSONObject().put("algorithmId", id).put("algorithmName", name).put("algorithmDescription", "按近${window}期出现次数取号，同次数取小号")
            .put("gameKey", game.key).put("gameName", game.name).put("mode", published)
            .put("summary", JSONObject().put("tested", tested).put("hits", hits).put("maxHitStreak", best))
            .put("current", JSONObject().put("sourcePeriod", game.draws.last().period).put("targetPeriod", nextPeriod(game))
                .put("recommendationText", picksText(picks)).put("recommendation", selection(picks)).put("reasons", JSONObject().put("text", reasons)))
            .put("history", history)
    }
    return JSONObject().put("gameKey", game.key).put("gameName", game.name).put("mode", published)
        .put("sourcePeriod", game.draws.last().period).put("algorithms", JSONArray(algorithms))
}

/** The game a question names (by name or key), or null. */
private fun gameIn(state: ServerState, question: String): LotteryGame? =
    state.lottery.games.values.firstOrNull { question.contains(it.name) || question.lowercase().contains(it.key) }

/** The assistant's reply: the question repeated, then what the draws say about the game it names. */
private fun assistantReply(state: ServerState, userId: Long, question: String): Pair<String, JSONObject?> {
    val game = gameIn(state, question)
    val heard = "你问的是：「${question.take(60)}」。"
    if (game == null) return "$heard 没有识别到彩种，可以问我福彩3D、双色球等的开奖或推荐号码。" to null
    val latest = game.draws.last()
    if (!question.contains("推荐")) {
        return "$heard ${game.name}最新一期第${latest.period}期（${latest.date}）开奖号码：${latest.values.joinToString(" ")}。" to null
    }
    val picks = hottest(game.draws.takeLast(30).map { parts(game, it, if (game.zones(it.values) == null) "position" else "zone") }, 3)
    val answerId = "ans-" + state.newId("ai-answer")
    state.ai.answers[answerId] = userId to JSONArray().put(JSONObject().put("recommendationText", picksText(picks))
        .put("recommendation", JSONObject().put("values", JSONArray(picks.flatten()))))
    val payment = JSONObject().put("required", true).put("mode", "ALIPAY").put("answerId", answerId).put("amount", "1.00")
        .put("enabled", true).put("title", "查看本次系统计算号码").put("message", "1.00元后查看本次系统计算号码")
    return "$heard 已按${game.name}近30期开奖计算第${nextPeriod(game)}期推荐号码，支付后查看。" to payment
}

/** The question of a chat body: the newest user message's text. */
private fun question(body: JSONObject): String {
    val messages = body.optJSONArray("messages") ?: JSONArray()
    for (index in messages.length() - 1 downTo 0) {
        val message = messages.optJSONObject(index) ?: continue
        if (message.optString("role") != "user") continue
        val content = message.opt("content")
        if (content is String) return content
        if (content is JSONArray) return (0 until content.length()).mapNotNull { content.optJSONObject(it) }
            .firstOrNull { it.optString("type") == "input_text" }?.optString("text").orEmpty()
    }
    return ""
}

/** Runs one chat turn: stores the question and the reply, and gives the reply payload. */
private fun chatTurn(call: Call): Pair<JSONObject, AiMessage> {
    val user = call.requireUser()
    val state = call.state
    val text = question(call.body).trim()
    if (text.isEmpty()) fail(400, "EMPTY_QUESTION", "请输入问题")
    val turnId = call.body.optString("turnId").ifBlank { "turn-" + state.newId("ai-turn") }
    val messages = state.ai.conversations.getOrPut(user.id) { ArrayList() }
    messages += AiMessage(state.newId("ai-message"), "user", text, turnId, state.now())
    val (reply, payment) = assistantReply(state, user.id, text)
    val answer = AiMessage(state.newId("ai-message"), "assistant", reply, turnId, state.now())
    payment?.let { answer.recommendation = JSONObject().put("answerId", it.getString("answerId")).put("amount", it.getString("amount")) }
    messages += answer
    // A reply about a game carries a card that opens the game's screen.
    val cards = gameIn(state, text)?.let { game ->
        JSONArray().put(JSONObject().put("key", "lottery-${game.key}").put("type", "open_feature").put("title", "查看${game.name}开奖")
            .put("arguments", JSONObject().put("screen", game.key)))
    }
    val payload = JSONObject().put("reply", reply).put("conversationId", state.ai.conversationId(user.id))
        .put("lastEventSeq", answer.id).put("recommendationPayment", payment ?: JSONObject.NULL).put("featureCards", cards ?: JSONArray())
    return payload to answer
}

fun ElvozoServer.installAiRoutes() {
    // The signed-in account, as the assistant checks it before a session starts.
    route("GET", "/api/business/me") { call ->
        val user = call.requireUser()
        call.ok(JSONObject().put("user", JSONObject().put("id", user.id).put("displayName", user.displayName).put("role", user.role)))
    }

    route("GET", "/api/business/ai/status") { call ->
        call.requireUser()
        call.ok(JSONObject().put("available", true).put("imageInputAvailable", true).put("streamingAvailable", true))
    }

    route("GET", "/api/business/ai/history") { call ->
        val user = call.requireUser()
        val after = call.query("afterCursor")?.toLongOrNull() ?: 0L
        val limit = call.query("limit")?.toIntOrNull() ?: 100
        val messages = state.ai.conversations[user.id].orEmpty()
        call.ok(JSONObject().put("messages", call.array(messages.filter { it.id > after }.takeLast(limit).map { it.json() }))
            .put("conversationId", state.ai.conversationId(user.id)).put("historyVersion", 1)
            .put("lastEventSeq", messages.lastOrNull()?.id ?: 0L).put("resetRequired", false)
            .put("direction", if (after > 0) "incremental" else "full").put("nextAfterCursor", messages.lastOrNull()?.id ?: after))
    }

    route("POST", "/api/business/ai/history/import") { call ->
        val user = call.requireUser()
        val incoming = call.body.optJSONArray("messages") ?: JSONArray()
        val messages = state.ai.conversations.getOrPut(user.id) { ArrayList() }
        for (index in 0 until incoming.length()) {
            val item = incoming.getJSONObject(index)
            val requestId = item.optString("requestId")
            if (messages.none { it.requestId == requestId && it.role == item.optString("role") }) {
                messages += AiMessage(state.newId("ai-message"), if (item.optString("role") == "user") "user" else "assistant",
                    item.optString("content"), requestId, state.now())
            }
        }
        call.ok(JSONObject().put("conversationId", state.ai.conversationId(user.id)).put("imported", incoming.length()))
    }

    route("POST", "/api/business/ai/chat") { call -> call.ok(chatTurn(call).first) }

    route("POST", "/api/business/ai/chat/stream") { call ->
        val (payload, answer) = chatTurn(call)
        state.ai.turns[answer.requestId] = call.requireUser().id to answer
        val reply = payload.getString("reply")
        val deltas = reply.chunked(8).map { "delta" to JSONObject().put("text", it) as Any }
        // Sent slowly, as a model writes, so a turn can be stopped while it streams.
        call.sse(listOf("status" to JSONObject().put("message", "正在思考…") as Any) + deltas + ("done" to payload as Any))
            .throttleBody(96, 60, TimeUnit.MILLISECONDS)
    }

    route("POST", "/api/business/ai/cancel") { call ->
        val user = call.requireUser()
        val turn = state.ai.turns[call.body.optString("turnId")]?.takeIf { it.first == user.id }
        if (turn == null) return@route call.ok(JSONObject().put("status", "idle"))
        state.ai.turns.remove(turn.second.requestId)
        state.ai.conversations[user.id]?.remove(turn.second)
        call.ok(JSONObject().put("status", "cancelled").put("turnId", turn.second.requestId))
    }

    route("POST", "/api/business/ai/action") { call ->
        val user = call.requireUser()
        val body = call.body
        val conversationId = state.ai.conversationId(user.id)
        if (body.optString("inputMode") == "confirmation") {
            val id = body.optString("actionId")
            val waiting = state.ai.confirmations[id]?.takeIf { it.first == user.id && it.second == body.optString("token") }
                ?: fail(409, "CONFIRMATION_EXPIRED", "待确认操作已失效")
            state.ai.confirmations.remove(id)
            if (body.optString("action") != "confirm") {
                return@route call.ok(JSONObject().put("status", "cancelled").put("conversationId", conversationId))
            }
            val job = JSONObject().put("id", "video-" + state.newId("ai-video")).put("status", "queued").put("progress", 0)
                .put("title", waiting.third.optString("title")).put("stageMessage", "排队中")
            state.ai.videoJobs[job.getString("id")] = job
            return@route call.ok(JSONObject().put("status", "executed").put("action", "video.render").put("conversationId", conversationId)
                .put("result", JSONObject().put("notice", "视频任务《${waiting.third.optString("title")}》已创建").put("videoTask", job)))
        }
        val payload = body.optJSONObject("payload") ?: JSONObject()
        when (body.optString("action")) {
            // Asked to open a draft, the studio opens with it; asked to make the video, it waits for a confirmation.
            "video.draft" -> if (!Regex("生成视频|提交视频|正式发布").containsMatchIn(body.optString("utterance"))) {
                call.ok(JSONObject().put("status", "draft").put("conversationId", conversationId)
                    .put("clientActions", JSONArray().put(JSONObject().put("name", "open_feature")
                        .put("arguments", JSONObject().put("screen", "ai-video").put("draft", payload)))))
            } else {
                val id = "confirm-" + state.newId("ai-confirm")
                val token = java.util.UUID.randomUUID().toString()
                state.ai.confirmations[id] = Triple(user.id, token, payload)
                call.ok(JSONObject().put("status", "pendingConfirmation").put("conversationId", conversationId)
                    .put("pendingConfirmation", JSONObject().put("id", id).put("token", token)
                        .put("summary", "生成视频《${payload.optString("title")}》（${payload.optString("targetPlatform")}），确认后开始制作")))
            }
            "group_buy.draft" -> call.ok(JSONObject().put("status", "draft").put("conversationId", conversationId)
                .put("clientActions", JSONArray().put(JSONObject().put("name", "open_feature")
                    .put("arguments", JSONObject().put("screen", "group-buy").put("draft", payload)))))
            else -> fail(400, "UNSUPPORTED_ACTION", "不支持的业务操作")
        }
    }

    route("POST", "/api/business/ai/recommendations/{answerId}/payment") { call ->
        val user = call.requireUser()
        state.ai.answers[call.param("answerId")]?.takeIf { it.first == user.id } ?: fail(404, "PAYMENT_NOT_FOUND", "推荐不存在")
        fail(503, "PAYMENT_UNAVAILABLE", "支付通道暂不可用，未扣款")
    }

    route("GET", "/api/business/ai/recommendations/{answerId}/payment") { call ->
        val user = call.requireUser()
        val answerId = call.param("answerId")
        state.ai.answers[answerId]?.takeIf { it.first == user.id } ?: fail(404, "PAYMENT_NOT_FOUND", "推荐不存在")
        val paid = answerId in state.ai.paid
        call.ok(JSONObject().put("answerId", answerId).put("paid", paid).put("status", if (paid) "paid" else "unpaid"))
    }

    route("POST", "/api/business/ai/recommendations/{answerId}/unlock") { call ->
        val user = call.requireUser()
        val answerId = call.param("answerId")
        val answer = state.ai.answers[answerId]?.takeIf { it.first == user.id } ?: fail(404, "PAYMENT_NOT_FOUND", "推荐不存在")
        if (answerId !in state.ai.paid) fail(402, "PAYMENT_REQUIRED", "尚未支付，不能查看号码")
        call.ok(JSONObject().put("answerId", answerId).put("recommendations", answer.second))
    }

    route("POST", "/api/business/ai/mock-payment") { call ->
        call.requireUser()
        fail(403, "PAYMENT_MOCK_DISABLED", "模拟支付未开放")
    }

    route("GET", "/api/business/account/favorites") { call ->
        val user = call.requireUser()
        val type = call.query("type")
        call.ok(JSONObject().put("favorites", call.array(state.ai.favorites.values
            .filter { it.first == user.id && (type == null || it.second.optString("favoriteType") == type) }.map { it.second })))
    }

    route("POST", "/api/business/account/favorites") { call ->
        val user = call.requireUser()
        val body = call.body
        if (body.optString("favoriteType").isBlank()) fail(400, "BAD_REQUEST", "缺少收藏类型")
        val existing = state.ai.favorites.values.firstOrNull {
            it.first == user.id && body.optString("fingerprint").isNotBlank() && it.second.optString("fingerprint") == body.optString("fingerprint")
        }
        val favorite = existing?.second ?: JSONObject(body.toString()).put("id", state.newId("favorite")).put("createdAt", isoTime(state.now()))
            .also { state.ai.favorites[it.getLong("id")] = user.id to it }
        call.ok(favorite)
    }

    route("DELETE", "/api/business/account/favorites/{id}") { call ->
        val user = call.requireUser()
        val id = call.longParam("id")
        state.ai.favorites[id]?.takeIf { it.first == user.id } ?: fail(404, "NOT_FOUND", "收藏不存在")
        state.ai.favorites.remove(id)
        call.ok(JSONObject().put("ok", true).put("id", id).put("removed", true))
    }

    route("GET", "/api/business/public/ai-recommendation/modes") { call ->
        val game = state.lottery.games[call.query("gameKey").orEmpty()] ?: fail(404, "UNKNOWN_GAME", "不支持的彩种")
        val extended = call.user?.let { user ->
            state.membership.grants.any { it.userId == user.id && it.permissionKey == "recommendation.ai.use" && state.now() in it.startsAt until it.expiresAt }
        } == true
        // One list for both readers: the AI modes, then the manual publishing modes (RecoRoutes) with ids of their own.
        val manual = recoModes(game.key).let { list -> List(list.length()) { list.getJSONObject(it) } }
        val modes = modesOf(game).map { mode -> manual.firstOrNull { it.getString("id") == mode.getString("id") }
            ?.let { JSONObject(mode.toString()).put("kind", it.getString("kind")) } ?: mode } + manual.filter { m -> modesOf(game).none { it.getString("id") == m.getString("id") } }
        call.ok(JSONObject().put("gameKey", game.key).put("modes", call.array(modes)).put("extendedAlgorithmsAvailable", extended))
    }

    // The AI screen posts the options and reads every algorithm (FetchModel); the community's trial page sends them as the
    // query with the one algorithmId it shows (NativePublicEndpoints) and reads that analysis alone.
    val model: (Call) -> MockResponse = { call ->
        val options = if (call.method == "GET") JSONObject(call.url.queryParameterNames.associateWith { call.query(it) }) else call.body
        val game = state.lottery.games[options.optString("gameKey")] ?: fail(404, "UNKNOWN_GAME", "不支持的彩种")
        val all = aiModel(game, options)
        if (call.method == "POST") call.ok(all) else call.ok(all.getJSONArray("algorithms").let { list -> List(list.length()) { list.getJSONObject(it) } }
            .firstOrNull { it.getString("algorithmId") == options.optString("algorithmId") } ?: fail(404, "UNKNOWN_ALGORITHM", "没有这个算法"))
    }
    route("POST", "/api/business/public/ai-recommendation/model", model)
    route("GET", "/api/business/public/ai-recommendation/model", model)

    // A record is settled on each read from the draw of its target period, as a community row is (recoResult).
    fun settled(record: JSONObject): JSONObject = record.getJSONObject("snapshot").let { snapshot ->
        val rules = JSONObject(snapshot.getJSONObject("current").getJSONObject("recommendation").toString()).put("kind", snapshot.getJSONObject("mode").getString("kind"))
        record.put("resultStatus", recoResult(record.getString("gameKey"), record.getString("targetPeriod"), rules))
    }

    // One record per game, mode and period, holding the analysis of the algorithm it uses (its mode and current), the
    // period its data runs to and its freeze deadline; posted it is the reply (RenderOfficialGenerate), read by query it
    // comes as the trial page's { ready, record }.
    val official: (Call) -> MockResponse = { call ->
        call.requireUser()
        val options = if (call.method == "GET") JSONObject().put("gameKey", call.query("gameKey")).put("modeId", call.query("modeId")) else call.body
        val game = state.lottery.games[options.optString("gameKey")] ?: fail(404, "UNKNOWN_GAME", "不支持的彩种")
        val modeId = options.optString("modeId")
        val issue = nextPeriod(game)
        val record = state.ai.official.values.firstOrNull { it.getString("gameKey") == game.key && it.getString("modeId") == modeId && it.getString("issue") == issue }
            ?: run {
                val model = aiModel(game, JSONObject().put("modeId", modeId))
                val hot = model.getJSONArray("algorithms").getJSONObject(0)
                JSONObject().put("id", state.newId("ai-official")).put("gameKey", game.key).put("gameName", game.name).put("modeId", modeId)
                    .put("playKey", model.getJSONObject("mode").getString("name")).put("issue", issue).put("targetPeriod", issue)
                    .put("recommendationText", hot.getJSONObject("current").getString("recommendationText"))
                    .put("sourcePeriod", model.getString("sourcePeriod")).put("freezeDeadline", freezeDeadline(game))
                    .put("snapshot", JSONObject().put("mode", model.getJSONObject("mode")).put("current", hot.getJSONObject("current")))
                    .put("createdAt", isoTime(state.now()))
                    .also { state.ai.official[it.getLong("id")] = it }
            }
        call.ok(if (call.method == "POST") settled(record) else JSONObject().put("ready", true).put("record", settled(record)))
    }
    route("POST", "/api/business/public/ai-recommendation/official", official)
    route("GET", "/api/business/public/ai-recommendation/official", official)

    route("GET", "/api/business/public/ai-recommendation/records/{id}") { call ->
        call.ok(settled(state.ai.official[call.longParam("id")] ?: fail(404, "NOT_FOUND", "推荐不存在")))
    }

    route("GET", "/api/business/public/ai-recommendation/records") { call ->
        val gameKey = call.query("gameKey").orEmpty()
        val modeId = call.query("modeId").orEmpty()
        val before = call.query("beforeId")?.toLongOrNull() ?: Long.MAX_VALUE
        val limit = (call.query("limit")?.toIntOrNull() ?: 10).coerceIn(1, 50)
        val all = state.ai.official.values.filter { it.getString("gameKey") == gameKey && it.getString("modeId") == modeId }.map { settled(it) }.sortedByDescending { it.getLong("id") }
        val page = all.filter { it.getLong("id") < before }.take(limit)
        val more = all.count { it.getLong("id") < before } > page.size
        fun count(status: String) = all.count { it.getString("resultStatus") == status }
        call.ok(JSONObject().put("records", call.array(page))
            .put("statistics", JSONObject().put("total", all.size).put("hits", count("hit")).put("misses", count("miss"))
                .put("pending", count("pending")).put("unsettleable", count("unsettleable")))
            .put("hasMore", more).put("nextBeforeId", if (more) page.last().getLong("id") else 0))
    }

    // Forward rewards and tips on official records, by the recommendation community's coin rules (RecoRoutes);
    // a tip goes to the platform, which publishes the records (coin account 0).
    route("POST", "/api/business/ai-recommendation/records/{id}/forward-reward") { call ->
        val record = state.ai.official[call.longParam("id")] ?: fail(404, "NOT_FOUND", "推荐不存在")
        call.ok(forwardReward(call, call.actor(), "a", record.getLong("id")))
    }

    route("GET", "/api/business/ai-recommendation/records/{id}/support") { call ->
        state.ai.official[call.longParam("id")] ?: fail(404, "NOT_FOUND", "推荐不存在")
        call.ok(supportDefaults(call.actor(), "彩枢汇官方"))
    }

    route("POST", "/api/business/ai-recommendation/records/{id}/support") { call ->
        val record = state.ai.official[call.longParam("id")] ?: fail(404, "NOT_FOUND", "推荐不存在")
        call.ok(recoSupport(call, call.actor(), "a", record.getLong("id"), 0L))
    }

    route("POST", "/api/business/ai/assets") { call ->
        val user = call.requireUser()
        if (call.bodyBytes.isEmpty()) fail(400, "EMPTY_ASSET", "素材为空")
        val id = "asset-" + state.newId("ai-asset")
        val asset = JSONObject().put("id", id).put("revision", 1).put("name", call.query("name").orEmpty())
            .put("purpose", call.query("purpose").orEmpty()).put("mime", call.header("Content-Type").orEmpty().substringBefore(';'))
            .put("size", call.bodyBytes.size).put("createdAt", isoTime(state.now()))
        state.aiMedia.assets[id] = user.id to asset
        state.aiMedia.assetBytes[id] = call.bodyBytes
        call.ok(asset)
    }

    route("POST", "/api/business/ai/assets/{id}/transcription") { call ->
        val user = call.requireUser()
        val id = call.param("id")
        val asset = state.aiMedia.assets[id]?.takeIf { it.first == user.id }?.second ?: fail(404, "NOT_FOUND", "素材不存在")
        if (call.body.optLong("expectedRevision") != asset.getLong("revision")) fail(409, "VERSION_CONFLICT", "素材已更新，请重新上传")
        if (!asset.getString("mime").startsWith("audio/")) fail(400, "NOT_AUDIO", "素材不是录音")
        val text = runCatching { Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(state.aiMedia.assetBytes.getValue(id))).toString().trim() }
            .getOrDefault("")
        asset.put("transcript", text).put("revision", asset.getLong("revision") + 1)
        call.ok(JSONObject().put("asset", asset).put("text", text))
    }

    route("GET", "/api/business/ai/assets") { call ->
        call.ok(JSONObject().put("items", call.array(owned(state.aiMedia.assets, call.requireUser().id))))
    }

    route("GET", "/api/business/ai-media/v1/capabilities") { call ->
        call.requireUser()
        call.ok(JSONObject().put("available", true).put("profileTypes", JSONArray(listOf("VOICE", "PERSONA"))).put("maxAssetBytes", 30 * 1024 * 1024))
    }

    route("GET", "/api/business/ai-media/v1/legal-documents/current") { call -> call.requireUser(); call.ok(state.aiMedia.legal) }

    route("GET", "/api/business/ai-media/v1/asset-rights") { call ->
        // The uploader holds the right to what they uploaded.
        call.ok(JSONObject().put("items", call.array(owned(state.aiMedia.assets, call.requireUser().id).map {
            JSONObject().put("id", "right-" + it.getString("id")).put("assetId", it.getString("id")).put("status", "ACTIVE")
        })))
    }

    route("GET", "/api/business/ai-media/v1/consents") { call ->
        call.ok(JSONObject().put("items", call.array(owned(state.aiMedia.consents, call.requireUser().id))))
    }

    route("POST", "/api/business/ai-media/v1/consents") { call ->
        val user = call.requireUser()
        if (call.body.optString("legalVersion") != state.aiMedia.legal.getString("version")) fail(409, "LEGAL_VERSION_CHANGED", "授权协议已更新，请重新阅读")
        call.once {
            val id = "consent-" + state.newId("ai-consent")
            JSONObject().put("id", id).put("subjectId", "subject-${user.id}").put("subjectName", user.displayName).put("status", "ACTIVE")
                .put("revision", 1L).put("legalVersion", state.aiMedia.legal.getString("version"))
                .also { state.aiMedia.consents[id] = user.id to it }
        }
    }

    route("POST", "/api/business/ai-media/v1/consents/{id}/revoke") { call ->
        val user = call.requireUser()
        val consent = state.aiMedia.consents[call.param("id")]?.takeIf { it.first == user.id }?.second ?: fail(404, "NOT_FOUND", "授权不存在")
        if (call.body.optLong("expectedVersion") != consent.getLong("revision")) fail(409, "VERSION_CONFLICT", "授权已在另一端更新")
        consent.put("status", "REVOKED").put("revision", consent.getLong("revision") + 1)
        call.ok(consent)
    }

    route("GET", "/api/business/ai-media/v1/profiles") { call ->
        call.ok(JSONObject().put("items", call.array(owned(state.aiMedia.profiles, call.requireUser().id))))
    }

    for ((path, type) in listOf("voice-profiles" to "VOICE", "persona-profiles" to "PERSONA")) {
        route("POST", "/api/business/ai-media/v1/$path") { call ->
            val user = call.requireUser()
            val consent = owned(state.aiMedia.consents, user.id).firstOrNull { it.getString("subjectId") == call.body.optString("subjectId") && it.getString("status") == "ACTIVE" }
                ?: fail(403, "CONSENT_REQUIRED", "请先授权本人形象与声音")
            val assetIds = call.body.optJSONArray("assetIds") ?: JSONArray()
            val assetId = assetIds.optString(0)
            val asset = state.aiMedia.assets[assetId]?.takeIf { it.first == user.id }?.second ?: fail(404, "ASSET_NOT_FOUND", "素材不存在")
            if (!asset.getString("mime").startsWith(if (type == "VOICE") "audio/" else "image/")) fail(422, "ASSET_KIND", if (type == "VOICE") "声音档案需要录音素材" else "人物档案需要图片素材")
            call.once {
                val id = "profile-" + state.newId("ai-profile")
                // The provider builds the profile at once here.
                val profile = JSONObject().put("id", id).put("type", type).put("status", "READY").put("provider", "本地供应商")
                    .put("subjectId", consent.getString("subjectId")).put("assetIds", assetIds)
                state.aiMedia.profiles[id] = user.id to profile
                JSONObject().put("profile", profile).put("providerJob", JSONObject().put("id", "provider-$id").put("status", "SUCCEEDED"))
            }
        }
        route("DELETE", "/api/business/ai-media/v1/$path/{id}") { call ->
            val user = call.requireUser()
            val profile = state.aiMedia.profiles[call.param("id")]?.takeIf { it.first == user.id && it.second.getString("type") == type }?.second
                ?: fail(404, "NOT_FOUND", "档案不存在")
            call.once {
                profile.put("status", "DELETED")
                JSONObject().put("profile", profile).put("providerJob", JSONObject().put("id", "provider-delete-" + profile.getString("id")).put("status", "DELETED"))
            }
        }
    }

    route("POST", "/api/business/ai-media/v1/provider-jobs/{id}/refresh") { call ->
        call.requireUser()
        call.ok(JSONObject().put("id", call.param("id")).put("status", "SUCCEEDED"))
    }

    route("GET", "/api/business/ai-media/v1/video-jobs") { call ->
        call.ok(JSONObject().put("items", call.array(owned(state.aiMedia.videoJobs, call.requireUser().id))))
    }

    route("POST", "/api/business/ai-media/v1/video-jobs") { call ->
        val user = call.requireUser()
        val body = call.body
        owned(state.aiMedia.consents, user.id).firstOrNull { it.getString("subjectId") == body.optString("subjectId") && it.getString("status") == "ACTIVE" }
            ?: fail(403, "CONSENT_REQUIRED", "请先授权本人形象与声音")
        val ready = owned(state.aiMedia.profiles, user.id).filter { it.getString("status") == "READY" }.map { it.getString("id") }
        // Precheck: the profiles must be usable and the labels kept.
        val blocked = listOfNotNull(
            "声音档案不可用".takeIf { body.optString("voiceProfileId") !in ready },
            "人物档案不可用".takeIf { body.optString("personaProfileId") !in ready },
            "缺少AI生成标识".takeIf { body.optString("explicitLabelText").isBlank() },
        )
        call.once {
            val id = "aivideo-" + state.newId("ai-video-job")
            JSONObject().put("id", id).put("title", body.optString("title")).put("script", body.optString("script"))
                .put("status", if (blocked.isEmpty()) "READY_TO_CONFIRM" else "BLOCKED").put("blockers", JSONArray(blocked))
                .put("revision", 1L).put("estimatedCostCoins", 10 + body.optString("script").length / 50)
                .put("confirmationHash", java.security.MessageDigest.getInstance("SHA-256").digest(body.toString().toByteArray()).joinToString("") { "%02x".format(it) })
                .also { state.aiMedia.videoJobs[id] = user.id to it }
        }
    }

    route("GET", "/api/business/ai-media/v1/video-jobs/{id}") { call ->
        val user = call.requireUser()
        val job = state.aiMedia.videoJobs[call.param("id")]?.takeIf { it.first == user.id }?.second ?: fail(404, "NOT_FOUND", "视频任务不存在")
        // Each read moves a running job one stage on.
        val next = mapOf("GENERATING" to "POSTCHECKING", "POSTCHECKING" to "EXPORT_READY", "CANCEL_PENDING" to "CANCELLED")[job.getString("status")]
        if (next != null) job.put("status", next).put("revision", job.getLong("revision") + 1)
        call.ok(job)
    }

    for ((action, from) in listOf("confirm" to setOf("READY_TO_CONFIRM"), "cancel" to setOf("READY_TO_CONFIRM", "GENERATING", "POSTCHECKING"))) {
        route("POST", "/api/business/ai-media/v1/video-jobs/{id}/$action") { call ->
            val user = call.requireUser()
            val job = state.aiMedia.videoJobs[call.param("id")]?.takeIf { it.first == user.id }?.second ?: fail(404, "NOT_FOUND", "视频任务不存在")
            if (call.body.optLong("expectedVersion") != job.getLong("revision")) fail(409, "VERSION_CONFLICT", "任务已在另一端更新")
            if (job.getString("status") !in from) fail(409, "INVALID_STATE", "当前状态不能执行该操作")
            if (action == "confirm" && call.body.optString("confirmationHash") != job.getString("confirmationHash")) fail(409, "CONFIRMATION_CHANGED", "费用确认已失效")
            job.put("status", if (action == "confirm") "GENERATING" else "CANCEL_PENDING").put("revision", job.getLong("revision") + 1)
            call.ok(job)
        }
    }
}
