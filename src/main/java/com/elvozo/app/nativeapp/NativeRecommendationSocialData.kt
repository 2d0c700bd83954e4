/*
 * Turns recommendation JSON responses into checked values and display text. unwrap strips the
 * response envelope and raises on a failed ok flag, and its result feeds rows, nextOffset and the
 * per-row formatters. The row helpers share one lock rule, date rule and result rule, so copy,
 * share, issue and detail text stay consistent. Checks use require and error, so bad input
 * surfaces as IllegalArgumentException or IllegalStateException carrying a user-facing message.
 */
package com.elvozo.app.nativeapp

import java.net.URLEncoder
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object NativeRecommendationSocialData {
    /**
     * A root whose ok is false fails with its message; otherwise the data object is returned when
     * present, else the root itself, so wrapped and bare payloads both work.
     */
    fun unwrap(value: Any?): JSONObject {
        val root = value as? JSONObject ?: error("推荐响应格式错误")
        if (root.has("ok") && !root.getBoolean("ok")) {
            error(root.optString("message", "操作未完成"))
        }
        return root.optJSONObject("data") ?: root
    }

    /**
     * A missing key or a non-object element throws instead of being skipped.
     */
    fun rows(root: JSONObject, key: String): List<JSONObject> {
        val values = root.getJSONArray(key)
        return List(values.length()) { index -> values.getJSONObject(index) }
    }

    /**
     * Archived rows count as locked even when locked is false; when archived is false, a missing
     * locked key throws.
     */
    fun locked(row: JSONObject): Boolean =
        row.optBoolean("archived") || row.getBoolean("locked")

    fun optionalText(row: JSONObject, key: String): String =
        if (row.isNull(key)) "" else row.getString(key)

    /**
     * Flattens selections recursively: arrays join with spaces and objects become key：value pairs
     * joined by a middle dot, so {"red":[1,2]} gives red：1 2; JSON null gives empty text.
     */
    fun numbers(value: Any?): String = when {
        value == null || value == JSONObject.NULL -> ""
        value is JSONArray -> (0 until value.length()).joinToString(" ") { numbers(value.get(it)) }
        value is JSONObject -> value.keys().asSequence().joinToString(" \u00B7 ") {
            "$it：${numbers(value.get(it))}"
        }
        else -> value.toString()
    }

    fun copyText(row: JSONObject): String {
        // Locked rows fail here rather than copying partial content; blank parts are dropped
        // before joining, so missing fields leave no empty lines.
        if (locked(row)) error("请先解锁后复制完整内容")
        return listOf(
            row.optString("title"),
            row.optString("authorName") + " \u00B7 第" + row.optString("issue") + "期 \u00B7 " + row.optString("playKey"),
            NativeRecommendationTicketPresentation.describe(row),
            row.optString("conditionText"),
            row.optString("content"),
            "赛果：" + result(row)
        ).filter { it.isNotBlank() }.joinToString("\n")
    }

    fun shareText(origin: String, row: JSONObject): String {
        // Only the lottery code is URL-encoded; origin loses trailing slashes so the path never
        // gets a double slash. A missing lottery, title or id throws.
        val game = URLEncoder.encode(row.getString("lottery"), "UTF-8")
        return row.optString("authorName") + " \u00B7 " + row.optString("playKey") +
            " \u00B7 第" + row.optString("issue") + "期\n" + row.getString("title") + "\n" +
            origin.trimEnd('/') + "/jingcai.html?panel=recommendations&source=manual&recGame=" +
            game + "&recommendation=" + row.getLong("id")
    }

    fun issueWithDate(issue: String, date: String, fullDate: Boolean = false): String {
        val drawDate = try {
            // Ten-character text is read as a plain ISO date; anything else as an offset timestamp
            // moved to Asia/Shanghai, so a late UTC start can land on the next local day.
            if (date.length == 10) LocalDate.parse(date)
            else OffsetDateTime.parse(date).atZoneSameInstant(ZoneId.of("Asia/Shanghai")).toLocalDate()
        } catch (e: DateTimeParseException) {
            null
        }
        val label = drawDate?.let {
            // fullDate gives the year-month-day form, otherwise only month and day.
            if (fullDate) it.toString() else it.format(DateTimeFormatter.ofPattern("MM-dd"))
        } ?: "日期待确认"
        // One leading 第 and trailing 期 are removed, so 第123期 and 123 both render as 第123期.
        val normalizedIssue = issue.trim().removePrefix("第").removeSuffix("期").takeIf { it.isNotBlank() }
        return if (normalizedIssue == null) "$label \u00B7 期号待确认" else "$label \u00B7 第${normalizedIssue}期"
    }

    fun issueWithDate(row: JSONObject): String {
        // drawDate wins; only jc rows fall back to eventStartAt, so other lotteries without a draw
        // date show 日期待确认.
        val date = optionalText(row, "drawDate").ifBlank {
            if (row.optString("lottery") == "jc") optionalText(row, "eventStartAt") else ""
        }
        return issueWithDate(row.optString("issue"), date)
    }

    /**
     * Unknown or missing status means still pending, worded 待赛果 for jc and 待开奖 otherwise.
     */
    fun result(row: JSONObject): String = when (row.optString("resultStatus")) {
        "hit" -> "中"
        "miss" -> "挂"
        "void" -> "无效"
        "unsettleable" -> "无法结算"
        else -> if (row.optString("lottery") == "jc") "待赛果" else "待开奖"
    }

    fun resultDetail(row: JSONObject): String {
        val settlement = row.optJSONObject("settlementDetail")
        // Settled rows are explained by selection rule kind, read from kind or ruleType: fixed
        // phrases for direct and banker rules, the settlement detail for sum and span rules, empty
        // text otherwise.
        if (row.optString("resultStatus") == "hit" || row.optString("resultStatus") == "miss") {
            val rules = row.optJSONObject("selectionRules") ?: return ""
            val kind = rules.optString("kind").ifBlank { rules.optString("ruleType") }
            val detail = when (kind) {
                "direct-single" -> if (row.optString("resultStatus") == "hit") "开奖号码与推荐中的一注逐位一致" else "推荐号码均未与开奖号逐位一致"
                "digits", "banker-pool" -> if (row.optString("resultStatus") == "hit") "开奖号包含本次推荐的胆码" else "开奖号未包含本次推荐的胆码"
                "sum", "span", "span-values", "sum-values" -> settlement?.optString("detail")
                else -> null
            }
            return detail ?: ""
        }
        // Other statuses show the settlement reason, falling back to conditionText when the reason
        // is blank or settlementDetail is absent.
        return settlement?.optString("reason")?.ifBlank { row.optString("conditionText") }
            ?: row.optString("conditionText")
    }

    fun profileText(profile: JSONObject): String {
        val unit = if (profile.optString("streakScope") == "per_play_maximum") "期（各玩法合计）" else "期"
        // hitRate is a fraction, so 0.625 prints 62.5%; with no settled total the rate shows a
        // dash.
        val rate = if (profile.optInt("total") > 0) "%.1f%%".format(Locale.CHINA, profile.getDouble("hitRate") * 100) else "—"
        val published = if (profile.has("publishedCount")) "发布${profile.getInt("publishedCount")}条 \u00B7 " else ""
        return published + "结算${profile.optInt("total")}$unit\n" +
            "${profile.optInt("hits")}中/${profile.optInt("misses")}挂 \u00B7 命中率$rate\n" +
            "当前连红${profile.optInt("currentHitStreak")} / 连黑${profile.optInt("currentMissStreak")}\n" +
            "历史最大连红${profile.optInt("longestHitStreak")} / 连黑${profile.optInt("longestMissStreak")}" +
            if (profile.optString("streakScope") == "per_play_maximum") "\n连续期数取各玩法最高值" else ""
    }

    fun supportPayload(amount: String, requestKey: String): JSONObject {
        val parsed = amount.trim().toIntOrNull()
        // The amount must trim to an integer from 1 to 100, and the request key must be 16 to 80
        // letters, digits or hyphens.
        require(parsed != null && parsed in 1..100) { "请输入1至100的整数彩币" }
        require(requestKey.matches(Regex("[a-zA-Z0-9-]{16,80}"))) { "打赏请求编号无效" }
        return JSONObject().put("amount", parsed).put("requestKey", requestKey)
    }

    fun nextOffset(root: JSONObject, current: Int): Int? {
        // An explicit null marks the last page; any other offset must move past current, so
        // current 20 with nextOffset 20 fails instead of reloading the same page.
        require(root.has("nextOffset")) { "历史响应缺少分页位置" }
        if (root.isNull("nextOffset")) return null
        val offset = root.getInt("nextOffset")
        require(offset > current) { "历史分页位置无效，请刷新" }
        return offset
    }
}
