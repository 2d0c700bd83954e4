/*
 * SERVER REPLACEMENT: the account's personal ("custom") lotteries, as the calculator, the personal
 * lottery picker and NativeCustomLotteryActivity read them (NativeCustomLotteryData), answered bare
 * (not in the {ok,data} envelope: the save pieces read "lottery" at the top). Each lottery
 * keeps its number rules, taken from the template it was created with, and its draws in memory;
 * list, detail, create, edit and CSV/JSON export are computed from them. Personal lotteries are a
 * paid feature: every route answers 403 CUSTOM_LOTTERY_APPROVAL_REQUIRED unless the account holds
 * an active "lottery.custom.use" grant (state.membership.grant, which only a test calls). A test
 * adds draws through addDraw and sets an imported source's rules through importedZones; the app's
 * own source import is not part of this stand-in.
 * Also the ticket check's photo recognition (POST /api/ticket/ocr): a STAND-IN for the server's OCR
 * engine, which cannot be had here. It decodes the uploaded photo, keeps its size in
 * TicketOcrState.images, and answers that no recognizer is available, as a server without one
 * would; the app then offers its paste fallback.
 */
package com.elvozo.server

import org.json.JSONArray
import org.json.JSONObject

class CustomZone(val name: String, val min: Int, val max: Int, val drawCount: Int, val allowRepeat: Boolean, val orderMatters: Boolean)

class CustomDraw(val period: String, val date: String, val zones: List<List<Int>>, val sourceKind: String)

class CustomLottery(val id: Long, val ownerId: Long, val templateKey: String, var name: String) {
    var shortName = ""
    var description = ""
    var dataMode = "simulation"
    var sourceUrl = ""
    var sourceRule = ""
    var updatedAt = ""
    val draws = ArrayList<CustomDraw>()
    /** The number rules a source import gives a lottery (e.g. a racing source, ranks 01-10); null keeps the template's. */
    var importedZones: List<CustomZone>? = null
    val structure: String get() = if (templateKey.startsWith("digit") || importedZones != null) "positional" else "pool"
    val zones: List<CustomZone> get() = importedZones ?: when (templateKey) {
        "kl8" -> listOf(CustomZone("号码区", 1, 80, 20, false, false))
        "ssq" -> listOf(CustomZone("红球", 1, 33, 6, false, false), CustomZone("蓝球", 1, 16, 1, false, false))
        "dlt" -> listOf(CustomZone("前区", 1, 35, 5, false, false), CustomZone("后区", 1, 12, 2, false, false))
        else -> listOf(CustomZone("号码区", 0, 9, templateKey.removePrefix("digit").toInt(), true, true))
    }
}

class CustomLotteryState {
    val lotteries = LinkedHashMap<Long, CustomLottery>()

    /** Adds one draw; the numbers must fit the lottery's zones. */
    fun addDraw(lottery: CustomLottery, period: String, date: String, zones: List<List<Int>>, sourceKind: String = "historical-import") {
        require(zones.size == lottery.zones.size && zones.zip(lottery.zones).all { (values, zone) ->
            values.size == zone.drawCount && values.all { it in zone.min..zone.max } && (zone.allowRepeat || values.toSet().size == values.size)
        }) { "draw does not fit the lottery's zones" }
        lottery.draws += CustomDraw(period, date, zones, sourceKind)
    }
}

val ServerState.customLotteries: CustomLotteryState get() = part { CustomLotteryState() }

/** Width and height of each ticket photo the OCR stand-in received. */
class TicketOcrState {
    val images = ArrayList<Pair<Int, Int>>()
}

val ServerState.ticketOcr: TicketOcrState get() = part { TicketOcrState() }

private const val LOTTERY_LIMIT = 20
private const val DRAW_LIMIT = 20_000
private val TEMPLATES = setOf("digit3", "digit4", "digit5", "kl8", "ssq", "dlt")
private val TEMPLATE_NAMES = mapOf("digit3" to "3星定位", "digit4" to "4星定位", "digit5" to "5星定位", "kl8" to "快乐8", "ssq" to "双色球", "dlt" to "大乐透", "racing" to "赛车")

private fun ElvozoServer.approvedUser(call: Call): User {
    val user = call.requireUser()
    val now = state.now()
    if (state.membership.grants.none { it.userId == user.id && it.permissionKey == "lottery.custom.use" && now >= it.startsAt && now < it.expiresAt }) {
        fail(403, "CUSTOM_LOTTERY_APPROVAL_REQUIRED", "个人彩种需要开通并经平台审核后使用")
    }
    return user
}

private fun ElvozoServer.ownLottery(call: Call, user: User): CustomLottery =
    state.customLotteries.lotteries[call.longParam("id")]?.takeIf { it.ownerId == user.id }
        ?: fail(404, "CUSTOM_LOTTERY_NOT_FOUND", "个人彩种不存在")

private fun lotteryJson(lottery: CustomLottery): JSONObject = JSONObject()
    .put("id", lottery.id).put("name", lottery.name).put("shortName", lottery.shortName)
    .put("description", lottery.description).put("dataMode", lottery.dataMode).put("structure", lottery.structure)
    .put("templateKey", lottery.templateKey).put("status", "active").put("drawCount", lottery.draws.size)
    .put("updatedAt", lottery.updatedAt)
    .put("zones", JSONArray(lottery.zones.map {
        JSONObject().put("name", it.name).put("min", it.min).put("max", it.max).put("drawCount", it.drawCount)
            .put("allowRepeat", it.allowRepeat).put("orderMatters", it.orderMatters)
    }))
    .put("calculator", JSONObject().put("supported", true).put("label", TEMPLATE_NAMES.getValue(lottery.templateKey) + "计算"))
    .put("source", JSONObject().put("url", lottery.sourceUrl).put("hashRule", lottery.sourceRule).put("historyPeriods", DRAW_LIMIT))

private fun drawJson(draw: CustomDraw): JSONObject = JSONObject().put("period", draw.period).put("date", draw.date)
    .put("zones", JSONArray(draw.zones.map { JSONArray(it) })).put("sourceKind", draw.sourceKind)

private fun ElvozoServer.applyFields(lottery: CustomLottery, body: JSONObject) {
    body.optString("name").trim().takeIf { it.isNotEmpty() }?.let { lottery.name = it.take(40) }
    if (body.has("shortName")) lottery.shortName = body.optString("shortName").trim().take(12)
    if (body.has("description")) lottery.description = body.optString("description").trim().take(200)
    body.optString("dataMode").takeIf { it in setOf("simulation", "historical-research") }?.let { lottery.dataMode = it }
    lottery.updatedAt = isoTime(state.now())
}

fun ElvozoServer.installCalculatorRoutes() {
    route("POST", "/api/ticket/ocr") { call ->
        val bytes = runCatching { java.util.Base64.getDecoder().decode(call.body.optString("image")) }.getOrNull()
        val image = bytes?.let { runCatching { javax.imageio.ImageIO.read(it.inputStream()) }.getOrNull() }
            ?: fail(400, "INVALID_IMAGE", "图片无法解析")
        state.ticketOcr.images += image.width to image.height
        fail(503, "OCR_UNAVAILABLE", "票面文字识别服务暂不可用")
    }

    route("GET", "/api/custom-lotteries") { call ->
        val user = approvedUser(call)
        val own = state.customLotteries.lotteries.values.filter { it.ownerId == user.id }
        call.json(JSONObject().put("lotteries", JSONArray(own.map(::lotteryJson))).put("notice", "个人彩种仅供本账号研究使用")
            .put("limits", JSONObject().put("lotteries", LOTTERY_LIMIT).put("drawsPerLottery", DRAW_LIMIT)))
    }

    route("POST", "/api/custom-lotteries") { call ->
        val user = approvedUser(call)
        val body = call.body
        val template = body.optString("templateKey")
        if (template !in TEMPLATES) fail(400, "INVALID_TEMPLATE", "彩种模板无效")
        if (body.optString("name").isBlank()) fail(400, "NAME_REQUIRED", "请输入彩种名称")
        if (state.customLotteries.lotteries.values.count { it.ownerId == user.id } >= LOTTERY_LIMIT) {
            fail(409, "CUSTOM_LOTTERY_LIMIT", "最多创建${LOTTERY_LIMIT}个个人彩种")
        }
        val lottery = CustomLottery(state.newId("customLottery"), user.id, template, body.optString("name").trim())
        applyFields(lottery, body)
        state.customLotteries.lotteries[lottery.id] = lottery
        call.json(JSONObject().put("lottery", lotteryJson(lottery)), 201)
    }

    route("GET", "/api/custom-lotteries/{id}") { call ->
        val lottery = ownLottery(call, approvedUser(call))
        call.json(JSONObject().put("lottery", lotteryJson(lottery)).put("draws", JSONArray(lottery.draws.map(::drawJson)))
            .put("scenarios", JSONArray()).put("notice", "")
            .put("updateSettings", JSONObject().put("enabled", false).put("intervalMinutes", 30)))
    }

    route("PATCH", "/api/custom-lotteries/{id}") { call ->
        val lottery = ownLottery(call, approvedUser(call))
        applyFields(lottery, call.body)
        call.json(JSONObject().put("lottery", lotteryJson(lottery)))
    }

    route("GET", "/api/custom-lotteries/{id}/export") { call ->
        val lottery = ownLottery(call, approvedUser(call))
        when (call.query("format")) {
            "csv" -> call.text(buildString {
                append("period,date,").append(lottery.zones.joinToString(",") { it.name }).append('\n')
                lottery.draws.forEach { draw ->
                    append(draw.period).append(',').append(draw.date).append(',')
                    append(draw.zones.joinToString(",") { it.joinToString(" ") }).append('\n')
                }
            }, "text/csv; charset=utf-8")
            "json" -> call.json(JSONObject().put("lottery", lotteryJson(lottery)).put("draws", JSONArray(lottery.draws.map(::drawJson))))
            else -> fail(400, "INVALID_FORMAT", "不支持的导出格式")
        }
    }
}
