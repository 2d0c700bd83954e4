/*
 * Turns server JSON for custom lotteries into the app's list, detail, analysis, summary, zone and
 * draw models, and supplies display labels and template permission checks. Each top-level parser
 * first strips an optional ok/data envelope, then reads every field with a default, so missing or
 * malformed entries fall back instead of failing. The only hard failure is a detail response
 * without a lottery object. Detail draws are put in period order with a token-aware comparator, so
 * numeric parts sort by value rather than as text.
 */
package com.elvozo.app.nativeapp

import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

internal object NativeCustomLotteryData {
    fun parseList(root: JSONObject): NativeCustomLotteryList {
        val data = unwrap(root)
        val lotteries = data.optJSONArray("lotteries") ?: JSONArray()
        // Array entries that are not objects are dropped, so the result can be shorter than the
        // raw array.
        val rows = (0 until lotteries.length()).mapNotNull { index ->
            lotteries.optJSONObject(index)?.let(::parseLottery)
        }
        // When limits is absent, both limits become 0.
        val limits = data.optJSONObject("limits")
        return NativeCustomLotteryList(
            lotteries = rows,
            notice = data.optString("notice", "").trim(),
            maxLotteries = limits?.optInt("lotteries", 0) ?: 0,
            maxDraws = limits?.optInt("drawsPerLottery", 0) ?: 0,
        )
    }

    /**
     * Throws IllegalArgumentException when the payload has no lottery object; every other section
     * falls back to empty or default values.
     */
    fun parseDetail(root: JSONObject): NativeCustomLotteryDetail {
        val data = unwrap(root)
        val lotteryObject = data.optJSONObject("lottery")
            ?: throw IllegalArgumentException("自定义彩种响应缺少 lottery")
        val drawsArray = data.optJSONArray("draws") ?: JSONArray()
        val draws = (0 until drawsArray.length()).mapNotNull { index ->
            drawsArray.optJSONObject(index)?.let(::parseDraw)
        }
        val updateObject = data.optJSONObject("updateSettings")
        val scenariosArray = data.optJSONArray("scenarios") ?: JSONArray()
        // Scenarios keep server order; a blank or missing name gets the default label.
        val scenarios = (0 until scenariosArray.length()).mapNotNull { index ->
            scenariosArray.optJSONObject(index)?.let { scenario ->
                val conditions = scenario.optJSONObject("conditions")
                NativeCustomResearchScenario(
                    id = scenario.optLong("id", 0),
                    name = scenario.optString("name", "未命名方案").trim().ifBlank { "未命名方案" },
                    conditionsText = conditions?.optString("text", "")
                        .orEmpty()
                        .trim(),
                    notes = scenario.optString("notes", "").trim(),
                    updatedAt = scenario.optString("updatedAt", "").trim(),
                )
            }
        }
        // Draws are sorted ascending by period, so for example "2024-9" comes before "2024-10".
        return NativeCustomLotteryDetail(
            lottery = parseLottery(lotteryObject),
            draws = draws.sortedWith { left, right ->
                comparePeriods(left.period, right.period)
            },
            scenarios = scenarios,
            settings = NativeCustomUpdateSettings(
                enabled = updateObject?.optBoolean("enabled", false) == true,
                intervalMinutes = updateObject?.optInt("intervalMinutes", 30) ?: 30,
                nextUpdateAt = updateObject?.optString("nextUpdateAt", "").orEmpty(),
                lastSuccessAt = updateObject?.optString("lastSuccessAt", "").orEmpty(),
                lastError = updateObject?.optString("lastError", "").orEmpty(),
            ),
            notice = data.optString("notice", "").trim(),
        )
    }

    fun parseAnalysis(root: JSONObject): NativeCustomAnalysis {
        // The envelope is unwrapped like unwrap, and then an optional nested analysis object is
        // unwrapped too, so all three response shapes reach the same fields.
        val source = if (root.optBoolean("ok", false) && root.optJSONObject("data") != null) {
            root.optJSONObject("data") ?: root
        } else {
            root
        }
        val data = source.optJSONObject("analysis") ?: source
        // A missing summary reads as an empty object, so every sum becomes 0.0.
        val summary = data.optJSONObject("summary") ?: JSONObject()
        val zonesArray = data.optJSONArray("zones") ?: JSONArray()
        return NativeCustomAnalysis(
            sampleSize = data.optInt("sampleSize", 0),
            requestedPeriods = data.optInt("requestedPeriods", 0),
            totalDraws = data.optInt("totalDraws", 0),
            averageSum = summary.optDouble("averageSum", 0.0),
            minimumSum = summary.optDouble("minimumSum", 0.0),
            maximumSum = summary.optDouble("maximumSum", 0.0),
            zones = (0 until zonesArray.length()).mapNotNull { zoneIndex ->
                val zone = zonesArray.optJSONObject(zoneIndex) ?: return@mapNotNull null
                val entries = zone.optJSONArray("entries") ?: JSONArray()
                NativeCustomAnalysisZone(
                    name = zone.optString("name", "号码区").trim().ifBlank { "号码区" },
                    drawCount = zone.optInt("drawCount", 0),
                    entries = (0 until entries.length()).mapNotNull { entryIndex ->
                        entries.optJSONObject(entryIndex)?.let { entry ->
                            NativeCustomAnalysisEntry(
                                value = entry.optInt("value", 0),
                                hits = entry.optInt("hits", 0),
                                rate = entry.optDouble("rate", 0.0),
                                currentOmission = entry.optInt("currentOmission", 0),
                                maximumOmission = entry.optInt("maximumOmission", 0),
                                maximumConsecutive = entry.optInt("maximumConsecutive", 0),
                            )
                        }
                    },
                )
            },
        )
    }

    /**
     * Any mode other than historical-research gets the fallback label, including an empty or
     * unknown value.
     */
    fun modeLabel(mode: String): String = when (mode) {
        "historical-research" -> "现实数据研究型"
        else -> "模拟研究型"
    }

    fun structureLabel(structure: String): String = when (structure) {
        "pool" -> "号码池/分区型"
        else -> "按位置型"
    }

    /**
     * The digit4, digit5 and dlt templates are all gated by the dlt game permission, digit3 only
     * needs a known version, and any unlisted template is refused.
     */
    fun templateAllowed(version: String?, template: String): Boolean = when (template) {
        "digit3" -> LotteryVersionPolicy.isKnown(version)
        "digit4", "digit5", "dlt" -> LotteryVersionPolicy.isGameAllowed(version, "dlt")
        "kl8" -> LotteryVersionPolicy.isGameAllowed(version, "kl8")
        "ssq" -> LotteryVersionPolicy.isGameAllowed(version, "ssq")
        else -> false
    }

    fun templateLabel(template: String): String = when (template) {
        "digit4" -> "4星（排列4星功能）"
        "digit5" -> "5星（排五功能）"
        "dlt" -> "大乐透功能"
        "kl8" -> "快乐8功能"
        "ssq" -> "双色球功能"
        else -> "3星定位功能"
    }

    fun sourceLabel(source: String): String = when (source) {
        "historical-import" -> "历史导入"
        "source-auto" -> "来源同步"
        "manual-research" -> "手工研究"
        "simulation-advance" -> "前进一期"
        else -> "模拟生成"
    }

    /**
     * The data object is used only when ok is true and data is a JSON object; otherwise root
     * itself is treated as the payload, so both wrapped and bare responses parse.
     */
    private fun unwrap(root: JSONObject): JSONObject {
        val data = root.opt("data")
        return if (root.optBoolean("ok", false) && data is JSONObject) data else root
    }

    fun parseLottery(value: JSONObject): NativeCustomLotterySummary {
        val calculator = value.optJSONObject("calculator")
        val source = value.optJSONObject("source")
        return NativeCustomLotterySummary(
            id = value.optLong("id", 0),
            name = value.optString("name", "未命名彩种").trim().ifBlank { "未命名彩种" },
            shortName = value.optString("shortName", "").trim(),
            description = value.optString("description", "").trim(),
            color = value.optString("color", "#0f766e").trim().ifBlank { "#0f766e" },
            dataMode = value.optString("dataMode", "simulation").trim(),
            structure = value.optString("structure", "positional").trim(),
            templateKey = value.optString("templateKey", "digit3").trim(),
            periodPrefix = value.optString("periodPrefix", "").trim(),
            status = value.optString("status", "active").trim(),
            drawCount = value.optInt("drawCount", 0).coerceAtLeast(0),
            updatedAt = value.optString("updatedAt", "").trim(),
            zones = parseZones(value.optJSONArray("zones")),
            calculatorLabel = calculator?.takeIf { it.optBoolean("supported") }
                ?.optString("label")
                .orEmpty(),
            calculatorReason = value.optJSONObject("calculator")
                ?.optString("reason")
                ?.takeIf { it.isNotBlank() }
                ?: "当前号码规则没有兼容的计算算法；仅同步本账号AI推荐、K线图和走势图。",
            sourceUrl = source?.optString("url").orEmpty(),
            sourceRule = source?.optString("hashRule").orEmpty(),
            sourceHistoryPeriods = source?.optInt("historyPeriods", 500)?.coerceIn(1, 20_000) ?: 500,
        )
    }

    /**
     * Non-object entries are skipped, and each zone draws at least one number even if the server
     * sends 0 or a negative count.
     */
    private fun parseZones(array: JSONArray?): List<NativeCustomZone> {
        val source = array ?: return emptyList()
        return (0 until source.length()).mapNotNull { index ->
            val zone = source.optJSONObject(index) ?: return@mapNotNull null
            NativeCustomZone(
                name = zone.optString("name", "号码区").trim().ifBlank { "号码区" },
                min = zone.optInt("min", 0),
                max = zone.optInt("max", 9),
                drawCount = zone.optInt("drawCount", 1).coerceAtLeast(1),
                allowRepeat = zone.optBoolean("allowRepeat", false),
                orderMatters = zone.optBoolean("orderMatters", true),
            )
        }
    }

    fun parseDraw(value: JSONObject): NativeCustomDraw {
        return NativeCustomDraw(
            period = value.optString("period", "").trim(),
            date = value.optString("date", "").trim(),
            zones = parseNumberZones(value.optJSONArray("zones")),
            sourceKind = value.optString("sourceKind", "").trim(),
        )
    }

    /**
     * Unlike parseZones, a non-array entry becomes an empty list rather than being dropped, so
     * zone positions stay aligned with the raw array; non-numeric numbers read as 0.
     */
    private fun parseNumberZones(array: JSONArray?): List<List<Int>> {
        if (array == null) return emptyList()
        return (0 until array.length()).map { index ->
            val numbers = array.optJSONArray(index) ?: JSONArray()
            (0 until numbers.length()).map(numbers::optInt)
        }
    }

    /** Compares period strings token by token: numeric runs by value, other text case-insensitively. */
    private fun comparePeriods(left: String, right: String): Int {
        // The pattern splits a period into alternating digit and non-digit runs, so "2024-10"
        // becomes "2024", "-" and "10".
        val tokenPattern = Regex("\\d+|\\D+")
        val leftTokens = tokenPattern.findAll(left).map { it.value }.toList()
        val rightTokens = tokenPattern.findAll(right).map { it.value }.toList()
        val sharedLength = minOf(leftTokens.size, rightTokens.size)
        for (index in 0 until sharedLength) {
            // BigInteger keeps very long digit runs from overflowing; a token that is not all
            // digits returns null and is compared as text.
            val leftNumber = leftTokens[index].toBigIntegerOrNull()
            val rightNumber = rightTokens[index].toBigIntegerOrNull()
            // Numeric comparison applies only when both tokens are numbers; a number against text
            // falls back to string order.
            val compared = if (leftNumber != null && rightNumber != null) {
                leftNumber.compareTo(rightNumber)
            } else {
                leftTokens[index].compareTo(rightTokens[index], ignoreCase = true)
            }
            if (compared != 0) return compared
        }
        // When all shared tokens are equal, the period with fewer tokens sorts first, so "2024"
        // comes before "2024A".
        return leftTokens.size.compareTo(rightTokens.size)
    }
}
