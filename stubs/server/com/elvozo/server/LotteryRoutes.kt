/*
 * SERVER REPLACEMENT: the lottery draws and the membership grants, as the native tools read them
 * (NativeLotteryData, NativeEntitlementStore). The draws are data loaded at start from
 * stubs/server/draws.json (several games, real-shaped); latest and history are computed from them
 * and from the lotteryVersion the app passes. The account center answers the signed-in account's
 * grants, active while the server clock is inside their term; a test grants one through
 * state.membership.grant (nothing in the app or on this server sells or opens one).
 */
package com.elvozo.server

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Draw(val period: String, val date: String, val values: List<String>)

class LotteryGame(val key: String, val name: String, val draws: List<Draw>) {
    /** Named zones as the app's parsers read them: sizes of the leading and trailing parts. */
    fun zones(values: List<String>): JSONObject? = when (key) {
        "ssq" -> JSONObject().put("red", JSONArray(values.take(6))).put("blue", JSONArray(values.drop(6)))
        "dlt" -> JSONObject().put("front", JSONArray(values.take(5))).put("back", JSONArray(values.drop(5)))
        else -> null
    }

    fun json(draw: Draw): JSONObject = JSONObject().put("period", draw.period).put("date", draw.date)
        .put("values", JSONArray(draw.values)).put("zones", zones(draw.values) ?: JSONObject())
}

class Grant(val userId: Long, val permissionKey: String, val startsAt: Long, val expiresAt: Long)

class LotteryState {
    val games = LinkedHashMap<String, LotteryGame>()
    var updatedAt = ""

    init {
        val root = JSONObject(drawsFile().readText())
        updatedAt = root.getString("updatedAt")
        val list = root.getJSONArray("games")
        for (i in 0 until list.length()) {
            val game = list.getJSONObject(i)
            val draws = game.getJSONArray("draws")
            games[game.getString("game")] = LotteryGame(game.getString("game"), game.getString("name"), (0 until draws.length()).map {
                val draw = draws.getJSONObject(it)
                val values = draw.getJSONArray("values")
                Draw(draw.getString("period"), draw.getString("date"), (0 until values.length()).map(values::getString))
            })
        }
    }

    /** stubs/server/draws.json, found from the working directory upwards. */
    private fun drawsFile(): File = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
        .map { File(it, "stubs/server/draws.json") }.first { it.isFile }
}

class MembershipState {
    val grants = ArrayList<Grant>()

    fun grant(state: ServerState, userId: Long, permissionKey: String, days: Int) {
        val now = state.now()
        grants += Grant(userId, permissionKey, now, now + days * 86_400_000L)
    }
}

val ServerState.lottery: LotteryState get() = part { LotteryState() }
val ServerState.membership: MembershipState get() = part { MembershipState() }

/** The games a lottery version shows, as the app's LotteryVersionPolicy names them. */
private fun gamesOf(version: String?): Set<String>? = when (version) {
    "welfare" -> setOf("fc3d", "ssq", "kl8")
    "sports" -> setOf("pl3", "pl5", "dlt")
    else -> null
}

fun ElvozoServer.installLotteryRoutes() {
    route("GET", "/api/lottery/latest") { call ->
        val shown = gamesOf(call.query("lotteryVersion"))
        val games = state.lottery.games.values.filter { shown == null || it.key in shown }.mapNotNull { game ->
            game.draws.lastOrNull()?.let { game.json(it).put("game", game.key).put("name", game.name).put("updatedAt", state.lottery.updatedAt) }
        }
        call.ok(JSONObject().put("games", call.array(games)).put("updatedAt", state.lottery.updatedAt))
    }

    route("GET", "/api/lottery/history/{game}") { call ->
        val game = state.lottery.games[call.param("game").lowercase()] ?: fail(404, "UNKNOWN_GAME", "不支持的彩种")
        gamesOf(call.query("lotteryVersion"))?.let { if (game.key !in it) fail(403, "LOTTERY_VERSION_FORBIDDEN", "当前版本不提供该彩种") }
        call.ok(JSONObject().put("game", game.key).put("name", game.name)
            .put("rows", call.array(game.draws.map(game::json)))
            .put("metadata", JSONObject().put("updatedAt", state.lottery.updatedAt).put("count", game.draws.size)))
    }

    route("GET", "/api/business/account/account-center") { call ->
        val user = call.requireUser()
        val now = state.now()
        val grants = state.membership.grants.filter { it.userId == user.id }.map {
            val active = now >= it.startsAt && now < it.expiresAt
            JSONObject().put("permissionKey", it.permissionKey).put("status", if (active) "active" else "expired")
                .put("active", active).put("startsAt", isoTime(it.startsAt)).put("expiresAt", isoTime(it.expiresAt))
        }
        val permissions = grants.filter { it.getBoolean("active") }.map { it.getString("permissionKey") }.distinct()
        call.ok(JSONObject()
            .put("user", JSONObject().put("displayName", user.displayName).put("username", user.username ?: "")
                .put("phone", user.phone ?: "").put("role", user.role).put("status", user.status).put("lotteryVersion", user.lotteryVersion)
                .put("permissions", call.array(permissions)))
            .put("preferences", user.preferences)
            .put("grants", call.array(grants))
            .put("applications", JSONArray()))
    }
}
