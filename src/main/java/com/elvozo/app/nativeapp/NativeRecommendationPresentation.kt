/*
 * Turns recommendation JSON records into readable Chinese text for display. Event and decision
 * codes become labels, history rows become multi-line summaries, backtest items are reshaped into
 * record objects, and settlement counts become a statistics paragraph. historyText relies on
 * selectionText, which tries rule shapes in a fixed order and then falls back to the raw numbers
 * field. Every function is stateless, so calls can happen in any order.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

internal object NativeRecommendationPresentation {
  fun eventName(event: String): String = when (event) {
    "submitted" -> "提交审核"
    "resubmitted" -> "修改后重新提交"
    "withdrawn" -> "作者撤回"
    "archived" -> "管理员归档"
    "restored" -> "管理员恢复"
    "approved", "review_approved" -> "审核通过"
    "rejected", "review_rejected" -> "审核未通过"
    "changes_requested", "review_changes_requested" -> "审核要求修改"
    "before_resubmit" -> "修改前原稿"
    else -> "内容记录"
  }

  /**
   * The "admin_" prefix is stripped before matching, so "admin_pending" and "pending" give the
   * same label. Unmatched codes fall through to eventName, whose default label covers anything
   * unknown.
   */
  fun decisionName(decision: String): String = when (decision.removePrefix("admin_")) {
    "bypassed" -> "按规则放行"
    "superseded" -> "已被新版本替代"
    "pending_human" -> "等待人工审核"
    "pending" -> "等待人工审核"
    else -> eventName(decision.removePrefix("admin_"))
  }

  fun historyText(row: JSONObject): String {
    // The snapshot may be an embedded object or a JSON string. Anything else aborts the whole row
    // with an exception instead of printing a partial summary.
    val snapshot =
      objectValue(row.opt("snapshot")) ?: throw IllegalArgumentException("原稿记录格式无效，请重新读取")
    val lottery =
      mapOf(
        "fc3d" to "福彩3D",
        "pl3" to "排列3",
        "pl5" to "排列5",
        "kl8" to "快乐8",
        "ssq" to "双色球",
        "dlt" to "大乐透",
        "jc" to "竞彩"
      )[snapshot.optString("lottery")] ?: "未标注彩种"
    val selection = selectionText(snapshot)
    // Optional lines (record time, price) are null when their data is absent, and the filter below
    // drops them. A price of 0 shows the free label instead of "0" coins.
    val lines = listOf(
      "版本 ${row.optInt("contentVersion", 1)} · ${eventName(row.optString("event"))}",
      row.optString("createdAt").takeIf { it.isNotBlank() }?.let { "记录时间：$it" },
      "标题：${snapshot.optString("title").ifBlank { "未填写" }}",
      "$lottery · 第${snapshot.optString("issue")}期 · ${snapshot.optString("playKey")}",
      "号码：$selection",
      "正文：${snapshot.optString("content").ifBlank { "未填写" }}",
      snapshot.takeIf { it.has("priceCoins") }?.let {
        "价格：${if (it.optInt("priceCoins") == 0) "免费" else "${it.optInt("priceCoins")}彩币"}"
      },
      "审核意见：${row.optString("reviewNote").ifBlank { "无" }}"
    )
    return lines.filter { !it.isNullOrBlank() }.joinToString("\n")
  }

  fun backtestRecord(model: JSONObject, item: JSONObject): JSONObject {
    // Only a JSON boolean counts as settled. A missing, null or non-boolean hit value gives
    // pending.
    val status =
      when (item.opt("hit")) {
        true -> "hit"
        false -> "miss"
        else -> "pending"
      }
    val mode = model.optJSONObject("mode")
    val record = JSONObject()
      .put("gameKey", model.optString("gameKey"))
      .put("gameName", model.optString("gameName"))
      .put("playKey", mode?.optString("name"))
      .put("issue", item.optString("period"))
      .put("drawDate", item.optString("date"))
      .put("resultNumbers", item.optJSONArray("drawValues"))
      .put("drawText", item.optString("draw"))
      .put("recommendationText", item.optString("recommendationText"))
      .put("selectionRules", item.optJSONObject("recommendation"))
      .put("resultStatus", status)
    val streak = item.optInt("streakCount")
    // Streak data is attached only to settled items with a positive streak. For example, hit with
    // streakCount 3 gives periodResult {hit, 3}, and pending items never carry one.
    if (streak > 0 && status != "pending") {
      record.put(
        "periodResult",
        JSONObject().put("resultStatus", status).put("streakLength", streak)
      )
    }
    return record
  }

  fun selectionText(snapshot: JSONObject): String {
    // Order matters here. Official-ticket and jingcai rules are checked before the generic
    // positions, zones, values and tickets shapes, and the first match returns. Rules that match
    // none of these fall through to the numbers field.
    objectValue(snapshot.opt("selectionRules"))?.let { rules ->
      if (NativeRecommendationOfficialTicket.supports(rules)) {
        return NativeRecommendationOfficialTicket.describe(snapshot, rules)
      }
      if (rules.optString("ruleType") == "jingcai") return NativeRecommendationSportsDraft.describe(rules)
      rules.optJSONArray("positions")?.let { positions ->
        return (0 until positions.length())
          .map { positions.getJSONObject(it) }
          .sortedBy { it.optInt("position") }
          .joinToString("；") { "第${it.optInt("position")}位：${numbers(it.optJSONArray("values"))}" }
      }
      rules.optJSONArray("zones")?.let { zones ->
        val order =
          if (snapshot.optString("lottery") == "ssq") listOf("red", "blue") else listOf("front", "back")
        return (0 until zones.length())
          .map { zones.getJSONObject(it) }
          .sortedBy { order.indexOf(it.optString("key")) }
          .joinToString("；") { "${zoneName(it.optString("key"))}：${numbers(it.optJSONArray("values"))}" }
      }
      // Zones given as an object are emitted in the fixed order red, blue, front, back. Keys other
      // than these four are skipped.
      rules.optJSONObject("zones")?.let { zones ->
        val order = listOf("red", "blue", "front", "back")
        return order
          .filter { zones.has(it) }
          .joinToString("；") { "${zoneName(it)}：${numbers(zones.optJSONArray(it))}" }
      }
      rules.optJSONArray("values")?.let { values ->
        val label =
          when (rules.optString("kind")) {
            "sum" -> "和值 "
            "span" -> "跨度 "
            "kill" -> "排除 "
            "lotto-kill" -> "排除 "
            "kl8-kill" -> "排除 "
            else -> ""
          }
        return label + numbers(values)
      }
      rules.optJSONArray("tickets")?.let { return numbers(it, "；") }
    }
    val text = when (val raw = snapshot.opt("numbers")) {
      is JSONArray -> numbers(raw)
      is String ->
        when {
          // A string starting with "[" is parsed as an array, and malformed JSON throws. A string
          // starting with "{" gives empty text, and any other string is shown trimmed.
          raw.trim().startsWith("[") -> numbers(JSONArray(raw))
          !raw.trim().startsWith("{") -> raw.trim()
          else -> ""
        }
      else -> ""
    }
    return text.ifBlank { "本条原稿没有可读号码，请核对原发布记录" }
  }

  fun officialStatistics(stats: JSONObject): String {
    val values =
      listOf(
        stats.getLong("total"),
        stats.getLong("hits"),
        stats.getLong("misses"),
        stats.getLong("pending"),
        stats.getLong("unsettleable")
      )
    // getLong throws if a count is missing or not numeric, and negative counts are rejected here.
    if (values.any { it < 0L }) throw IllegalArgumentException("正式记录统计无效")
    val (total, hits, misses, pending, unsettleable) = values
    val settled = hits + misses
    // The rate uses only hits plus misses. With hits 3 and misses 1, it reads 75.0% of 4 settled.
    // Zero settled gives the no-records message, which avoids dividing by zero.
    val rate =
      if (settled == 0L) "暂无已结算记录"
      else "命中率 ${"%.1f".format(Locale.CHINA, hits * 100.0 / settled)}%（命中$hits / 已结算$settled）"
    return "总记录 $total 条 · 已结算 $settled 条\n" +
      "待开奖/待结算 $pending 条 · 无法结算 $unsettleable 条\n" +
      "$rate\n" +
      "仅命中与未中记录计入命中率，待开奖及无法结算不计入。" +
      "各玩法按各自规则统计，参考符合不代表官方中奖。"
  }

  /**
   * Any unrecognised value, including "pending", shows as awaiting the draw.
   */
  fun resultName(value: String): String = when (value) {
    "hit" -> "命中"
    "miss" -> "未中"
    "unsettleable" -> "无法结算"
    else -> "等待开奖"
  }

  /**
   * Only numbers and strings are kept, so nested arrays, objects and JSON null are dropped
   * silently. A null array gives an empty string.
   */
  private fun numbers(values: JSONArray?, separator: String = " "): String = if (values == null) "" else
    (0 until values.length())
      .mapNotNull { index -> values.opt(index).takeIf { it is Number || it is String }?.toString() }
      .joinToString(separator)

  private fun zoneName(key: String): String = mapOf(
    "red" to "红球",
    "blue" to "蓝球",
    "front" to "前区",
    "back" to "后区"
  )[key] ?: "未标注分区"

  /**
   * A string value is parsed as JSON and throws if it is malformed.
   */
  private fun objectValue(value: Any?): JSONObject? =
    when (value) {
      is JSONObject -> value
      is String -> JSONObject(value)
      else -> null
    }
}
