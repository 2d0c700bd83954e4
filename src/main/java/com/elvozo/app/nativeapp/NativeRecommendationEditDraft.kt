/*
 * Reopens a rejected or withdrawn recommendation record for editing. It checks the record's status
 * and rule shape, then rebuilds the selected numbers as text groups for the current play mode.
 * `parse` validates the raw JSON and normalizes `selectionRules` through `rules`. `rules` passes
 * jingcai rules to the sports helper and rewrites ai-reference rules into canonical form. `groups`
 * and `payload` run `rules` on the record again. `payload` keeps the old `aiProvenance` only when
 * the new draft's ticket key equals the old one.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal object NativeRecommendationEditDraft {
  fun parse(raw: String): JSONObject {
    // The lower bound of 2 is the shortest possible JSON object, `{}`.
    require(raw.length in 2..120000) { "原稿大小无效" }
    val source = JSONObject(raw)
    require(source.optLong("id") > 0L &&
      source.optString("status") in listOf("rejected", "withdrawn")) {
      "仅未通过审核或已撤回的本人原稿可以修改"
    }
    val lottery = source.optString("lottery")
    require(lottery.isNotBlank()) { "原稿缺少彩种" }
    val rules = rules(source)
    require(
      NativeRecommendationOfficialTicket.supports(rules) ||
        rules.optString("ruleType") == "jingcai" ||
        (
          rules.optString("ruleType") == "ai-reference" &&
            rules.optString("modeId").isNotBlank()
          )
    ) { "当前只支持新版推荐结构，旧规则不自动转换" }
    // Stores the parsed rules back, so a `selectionRules` value sent as a JSON string becomes a
    // nested object in the returned record.
    source.put("selectionRules", rules)
    // Both branches discard their results and are called only for their `require` checks, so a
    // malformed number structure fails here instead of later when the draft is saved.
    if (
      rules.optString("ruleType") == "ai-reference"
    ) ticket(source)
    else if (NativeRecommendationOfficialTicket.supports(rules)) {
      NativeRecommendationOfficialTicket.groups(source, rules)
    }
    return source
  }

  fun rules(record: JSONObject): JSONObject {
    val value = record.opt("selectionRules")
    val rules = when (value) {
      is JSONObject -> JSONObject(value.toString())
      is String -> JSONObject(value)
      else -> throw IllegalArgumentException("原稿缺少推荐号码结构")
    }
    if (rules.optString("ruleType") == "jingcai") {
      require(record.getString("lottery") == "jc") { "竞彩规则与彩种不一致" }
      return NativeRecommendationSportsDraft.rules(rules)
    }
    if (!NativeRecommendationOfficialTicket.supports(rules)) {
      require(rules.optString("ruleType") == "ai-reference") { "旧规则不自动转换" }
      require(rules.has("kind")) { "原稿缺少号码类型" }
      val canonical = NativeRecommendationDraft.canonicalSelection(
        record.getString("lottery"),
        rules.getString("kind"),
        rules,
      )
      // Strips every old shape field before copying the canonical keys, so a stale `values` array
      // cannot sit beside a canonical `zones` array and make `ticket` reject the rules as mixed.
      listOf("values", "positions", "zones", "zoneKey", "zoneName").forEach(rules::remove)
      canonical.keys().forEach { key -> rules.put(key, canonical.get(key)) }
    }
    return rules
  }

  fun groups(record: JSONObject, mode: JSONObject): List<String> {
    val rules = rules(record)
    if (NativeRecommendationOfficialTicket.supports(rules)) {
      // For official tickets the mode id comes from the record itself, not from `selectionRules`.
      require(mode.getString("id") == NativeRecommendationOfficialTicket.modeId(record)) {
        "原稿玩法不一致"
      }
      return NativeRecommendationOfficialTicket.groups(record, rules)
    }
    require(rules.getString("modeId") == mode.getString("id")) { "原稿玩法与当前玩法不一致" }
    require(rules.getString("kind") == mode.getString("kind")) { "原稿号码类型与当前玩法不一致" }
    return when (mode.getString("kind")) {
      "lotto-combo" -> {
        val zones = rules.getJSONArray("zones")
        require(zones.length() == 2) { "原稿分区数量不完整" }
        // The output order follows this key list, not the array order. With ssq zones stored as
        // `[blue, red]`, the result is still `[red text, blue text]`.
        val keys = if (record.getString("lottery") == "ssq") listOf("red", "blue")
        else listOf("front", "back")
        keys.map { key ->
          val zone = (0 until zones.length()).map(zones::getJSONObject)
            .filter { it.getString("key") == key }
            .let {
              require(it.size == 1) { "原稿分区缺失或重复" }
              it.single()
            }
          text(zone.getJSONArray("values"))
        }
      }
      "position", "position-kill" -> {
        val positions = rules.getJSONArray("positions")
        // pl5 has five positions and every other lottery here has three. Each position 1..count
        // must appear exactly once.
        val count = if (record.getString("lottery") == "pl5") 5 else 3
        require(positions.length() == count) { "原稿位置数量不完整" }
        (1..count).map { position ->
          val value = (0 until positions.length()).map(positions::getJSONObject)
            .filter { it.getInt("position") == position }
            .let {
              require(it.size == 1) { "原稿位置缺失或重复" }
              it.single()
            }
          text(value.getJSONArray("values"))
        }
      }
      else -> listOf(text(rules.getJSONArray("values")))
    }
  }

  fun payload(
    record: JSONObject,
    model: JSONObject,
    title: String,
    content: String,
  ): JSONObject {
    val draft = NativeRecommendationDraft.payload(model, title, content)
    val provenance = rules(record).optJSONObject("aiProvenance")
    // The lists are compared element by element, so a changed issue, mode or any number drops the
    // provenance.
    if (provenance != null && ticket(record) == ticket(draft)) {
      draft.getJSONObject("selectionRules").put("aiProvenance", JSONObject(provenance.toString()))
    }
    return draft
  }

  // Order-independent key of the selected numbers, used to tell whether the selection changed.
  private fun ticket(record: JSONObject): List<String> {
    val rules = rules(record)
    require(rules.optString("ruleType") == "ai-reference") { "旧规则不自动转换" }
    val fields = listOf("values", "positions", "zones").filter(rules::has)
    require(fields.size == 1) { "推荐号码结构缺失或混合" }
    val shape = fields.single()
    val numbers = when (shape) {
      "values" -> "values:${normalized(rules.getJSONArray("values"))}"
      "positions" -> {
        val values = rules.getJSONArray("positions")
        val items = (0 until values.length()).map(values::getJSONObject)
        // Positions are sorted before joining, so `[{2},{1}]` and `[{1},{2}]` give the same key.
        require(items.isNotEmpty() && items.map { it.getInt("position") }.distinct().size == items.size) { "原稿位置缺失或重复" }
        items.sortedBy { it.getInt("position") }.joinToString("|") {
          "${it.getInt("position")}:${normalized(it.getJSONArray("values"))}"
        }
      }
      else -> {
        val values = rules.getJSONArray("zones")
        val items = (0 until values.length()).map(values::getJSONObject)
        require(items.isNotEmpty() && items.map { it.getString("key") }.distinct().size == items.size) { "原稿分区缺失或重复" }
        items.sortedBy { it.getString("key") }.joinToString("|") {
          "${it.getString("key")}:${normalized(it.getJSONArray("values"))}"
        }
      }
    }
    // The issue is part of the key, so the same numbers for a different issue count as a different
    // ticket.
    return listOf(record.getString("lottery"), record.getString("issue"), rules.getString("modeId"), shape, numbers)
  }

  private fun normalized(values: JSONArray): String {
    require(values.length() > 0) { "原稿号码不能为空" }
    val numbers = List(values.length()) { index ->
      val value = values.get(index)
      // `3.0` passes because its truncated value equals it. `3.5` fails because `toInt` gives 3.
      require(value is Number && value.toDouble() == value.toInt().toDouble()) { "原稿号码必须是整数" }
      value.toInt()
    }
    require(numbers.distinct().size == numbers.size) { "原稿号码存在重复" }
    // For example, `[7,3,12]` becomes `"3,7,12"`.
    return numbers.sorted().joinToString(",")
  }

  private fun text(values: JSONArray): String {
    // Called only for its checks (non-empty, integer, no duplicates). The returned text keeps the
    // stored order, so `[7,3,12]` gives `"7 3 12"`.
    normalized(values)
    return List(values.length(), values::getInt).joinToString(" ")
  }
}
