/*
 * Validates manually entered official lottery ticket forms, turns them into JSON selection rules,
 * and turns stored rules back into text for display. definitions lists the plays allowed for each
 * game. labels gives one input field per group for a play. payload checks the entered group
 * strings against ranges and counts for each game, then builds a record that carries a
 * selectionRules object. groups rebuilds the group strings from a stored rule, and describe pairs
 * them with labels, so labels and groups must keep the same order and length.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

object NativeRecommendationOfficialTicket {
  /**
   * These are the ruleType values that payload produces and groups can read back.
   */
  private val types = setOf("direct-single", "group-pool", "n-code-pool", "required-number-pool", "position-pool", "kl8-pool", "lotto-pool")
  fun supports(rules: JSONObject) = rules.optString("ruleType") in types
  /**
   * For kl8 this gives 选1 to 选10 plus 选2胆拖 to 选10胆拖, 19 plays in all. An unknown game gives an
   * empty list, so payload rejects every play for it.
   */
  fun definitions(game: String) = when (game) {
    "ssq" -> listOf("普通复式", "胆拖复式")
    "dlt" -> listOf("普通复式", "胆拖复式")
    "pl3" -> listOf("直选单式", "组选复式", "普通复式", "胆码复式", "定位复式")
    "pl5" -> listOf("直选单式", "定位复式")
    "fc3d" -> listOf("直选单式", "组选复式", "普通复式", "胆码复式", "定位复式")
    "kl8" -> (1..10).map { "选$it" } + (2..10).map { "选${it}胆拖" }
    else -> emptyList()
  }.map { JSONObject().put("id", "official:$it").put("name", it).put("kind", "official").put("description", "官方票面，按该玩法规则结算。直选每注完整填写，胆码允许重复数字并按出现次数计算。") }
  /**
   * getString throws when playKey is absent. The id has the same "official:" form as the ids built
   * by definitions.
   */
  fun modeId(record: JSONObject) = "official:${record.getString("playKey")}"

  /**
   * The number of labels is the number of groups that payload requires. For example, ssq 胆拖复式
   * gives four labels: red banker, red drag, blue banker, blue drag.
   */
  fun labels(game: String, play: String): List<String> {
    // Only pl5 has width 5. Every other game is treated as width 3, which covers pl3 and fc3d.
    val n = if (game == "pl5") 5 else 3
    if (play == "直选单式") return listOf("直选票号（每注${if (game == "pl5") 5 else 3}位，空格分隔，保留前导0）")
    if (play == "定位复式") return (1..n).map { "第${it}位号码池" }
    if (game in listOf("ssq", "dlt")) {
      val kinds = if (game == "ssq") listOf("红球", "蓝球") else listOf("前区", "后区")
      return if (play == "胆拖复式") kinds.flatMap { listOf("${it}胆码（可留空）", "${it}拖码") } else kinds.map { "${it}号码池" }
    }
    if (game == "kl8" && play.endsWith("胆拖")) return listOf("胆码", "拖码")
    if (play == "胆码复式") return listOf("必须全部开出的数字（重复数字按次数计算）")
    return listOf("号码池")
  }
  /**
   * Each element is converted with toString. Pool numbers stored as ints come back without leading
   * zeros, while direct tickets stored as strings keep them.
   */
  private fun array(a: JSONArray) = (0 until a.length()).map { a.get(it).toString() }
  fun groups(record: JSONObject, rules: JSONObject): List<String> {
    val game = record.getString("lottery")
    return when (rules.getString("ruleType")) {
      "direct-single" -> listOf(array(rules.getJSONArray("tickets")).joinToString(" "))
      "group-pool" -> {
        // Per-ticket group entries cannot be expressed as one pool, so this throws instead of
        // dropping them.
        if (rules.has("tickets") && rules.getJSONArray("tickets").length() != 0) throw IllegalArgumentException("组选逐注票面暂不能转换为号码池，请保留原稿")
        listOf(array(rules.getJSONArray("values")).joinToString(" "))
      }
      "position-pool" -> {
        // Each position from 1 to the width must appear exactly once, otherwise require throws.
        val p = rules.getJSONArray("positions").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        (1..if (game == "pl5") 5 else 3).map { i -> p.filter { it.getInt("position") == i }.also { require(it.size == 1) { "位置号码缺失或重复" } }.single().getJSONArray("values").let(::array).joinToString(" ") }
      }
      "kl8-pool" -> if (rules.optString("playType") == "banker-drag") listOf(array(rules.getJSONArray("bankers")).joinToString(" "), array(rules.getJSONArray("drags")).joinToString(" ")) else listOf(array(rules.getJSONArray("values")).joinToString(" "))
      "lotto-pool" -> {
        val keys = if (game == "ssq") listOf("red", "blue") else listOf("front", "back")
        if (rules.getString("playType") == "banker-drag") keys.flatMap { k -> listOf(array(rules.getJSONObject("bankers").getJSONArray(k)).joinToString(" "), array(rules.getJSONObject("drags").getJSONArray(k)).joinToString(" ")) }
        else keys.map { array(rules.getJSONObject("zones").getJSONArray(it)).joinToString(" ") }
      }
      else -> listOf(array(rules.getJSONArray("values")).joinToString(" "))
    }
  }
  private fun tokens(raw: String): List<String> {
    // Only digits, whitespace and ASCII or full-width commas and semicolons are accepted, up to
    // 8000 characters. Blank input yields an empty list.
    require(raw.length <= 8000 && raw.matches(Regex("[0-9\\s,，;；]*"))) { "号码仅支持数字及空格、逗号、分号分隔" }
    return raw.trim().split(Regex("[\\s,，;；]+")).filter(String::isNotBlank)
  }
  // Parses a number pool, checking the range, the minimum count and, if asked, duplicates.
  private fun numbers(raw: String, max: Int, min: Int = 0, count: Int = 1, unique: Boolean = true): JSONArray {
    // Digit runs too large for Int also fail here.
    val values = tokens(raw).map { it.toIntOrNull() ?: error("号码必须是整数") }
    // count is a minimum, not an exact size. The default min of 0 lets position and 3D pools
    // contain the digit 0.
    require(values.size >= count && values.all { it in min..max }) { "号码应在${min}至${max}范围，至少${count}个" }
    // unique is false only for 胆码复式, where a repeated digit counts once per occurrence.
    require(!unique || values.distinct().size == values.size) { "号码池不能重复" }
    return JSONArray(values)
  }
  /**
   * groups must follow the order given by labels for the same game and play.
   */
  fun payload(game: String, play: String, issue: String, title: String, content: String, groups: List<String>): JSONObject {
    require(definitions(game).any { it.getString("name") == play }) { "官方玩法与彩种不一致" }
    require(groups.size == labels(game, play).size) { "票面分组数量不完整" }
    val n = if (game == "pl5") 5 else 3; val rule = JSONObject()
    if (play == "直选单式") {
      // For example, pl5 "01234 56789" gives two tickets. Each must be exactly five digits, kept
      // as strings, with 1 to 1000 tickets and no duplicates.
      val tickets = tokens(groups.single()); require(tickets.size in 1..1000 && tickets.distinct().size == tickets.size && tickets.all { it.matches(Regex("[0-9]{$n}")) }) { "每注必须完整填写${n}位数字，票号不能重复" }
      rule.put("ruleType", "direct-single").put("tickets", JSONArray(tickets)).put("width", n)
    } else if (play == "定位复式") rule.put("ruleType", "position-pool").put("width", n).put("positions", JSONArray(groups.mapIndexed { i, v -> JSONObject().put("position", i + 1).put("values", numbers(v, 9)) }))
    else if (game in listOf("ssq", "dlt")) {
      // These are parallel lists indexed by zone: ssq red max 33 pick 6, blue max 16 pick 1; dlt
      // front 35 pick 5, back 12 pick 2.
      val keys = if (game == "ssq") listOf("red", "blue") else listOf("front", "back"); val max = if (game == "ssq") listOf(33, 16) else listOf(35, 12); val picks = if (game == "ssq") listOf(6, 1) else listOf(5, 2)
      rule.put("ruleType", "lotto-pool")
      if (play == "胆拖复式") {
        val bankers = JSONObject(); val drags = JSONObject()
        // Zone i reads its bankers from group i*2 and its drags from group i*2+1, and count 0 lets
        // either be empty. For example, 2 red bankers and 5 drags pass, since 2<6 and 7>=6.
        keys.forEachIndexed { i, k -> val b = numbers(groups[i * 2], max[i], min = 1, count = 0); val d = numbers(groups[i * 2 + 1], max[i], min = 1, count = 0); require(b.length() < picks[i] && b.length() + d.length() >= picks[i] && array(b).intersect(array(d).toSet()).isEmpty()) { "胆码应少于每注球数，胆码与拖码不能重复，合计须足够组成一注" }; bankers.put(k, b); drags.put(k, d) }
        // Blank bankers in every zone would make this a plain pool, so at least one zone must have
        // some.
        require(keys.any { bankers.getJSONArray(it).length() > 0 }) { "胆拖复式至少有一个分区填写胆码" }
        rule.put("playType", "banker-drag").put("bankers", bankers).put("drags", drags)
      } else rule.put("playType", "pool").put("zones", JSONObject().apply { keys.forEachIndexed { i, k -> put(k, numbers(groups[i], max[i], min = 1, count = picks[i])) } })
    } else if (game == "kl8") {
      // For example, "选5胆拖" yields 5.
      val count = play.removePrefix("选").removeSuffix("胆拖").toInt(); rule.put("ruleType", "kl8-pool").put("playCount", count)
      if (play.endsWith("胆拖")) {
        // Unlike lotto, the total here must exceed the pick count. For 选5胆拖 with 2 bankers, at
        // least 4 drags are needed.
        val bankers = numbers(groups[0], 80, min = 1); val drags = numbers(groups[1], 80, min = 1); require(bankers.length() < count && bankers.length() + drags.length() > count && array(bankers).intersect(array(drags).toSet()).isEmpty()) { "快乐8胆码拖码不可重复，胆码少于单注，合计多于单注" }
        rule.put("playType", "banker-drag").put("bankers", bankers).put("drags", drags)
      } else rule.put("values", numbers(groups.single(), 80, min = 1, count = count))
    } else {
      // This branch covers the pl3 and fc3d pools, with digits 0 to 9. 普通复式 needs at least n
      // numbers, the others at least one.
      val required = play == "胆码复式"; val values = numbers(groups.single(), 9, count = if (play == "普通复式") n else 1, unique = !required)
      if (required) require(values.length() <= n) { "胆码数量不能超过${n}位" }
      rule.put("ruleType", if (required) "required-number-pool" else if (play == "组选复式") "group-pool" else "n-code-pool").put("values", values).put("width", n)
    }
    // numbers holds the raw group strings joined by spaces, not the parsed values.
    return JSONObject().put("lottery", game).put("issue", issue).put("playKey", play).put("title", title).put("content", content).put("numbers", groups.joinToString(" ")).put("selectionRules", rule).put("publicationConfirmed", true).put("sourceType", "manual")
  }
  fun describe(record: JSONObject, rules: JSONObject): String {
    // groups would throw for this case, so the tickets are shown directly.
    if (rules.optString("ruleType") == "group-pool" && (rules.optJSONArray("tickets")?.length() ?: 0) > 0) return "组选逐注票号：${array(rules.getJSONArray("tickets")).joinToString(" ")}"
    val game = record.getString("lottery"); val play = record.getString("playKey")
    // zip stops at the shorter list, so a mismatch between labels and groups drops lines without
    // any error.
    return labels(game, play).zip(groups(record, rules)).joinToString("\n") { (k, v) -> "$k：${v.ifBlank { "无" }}" }
  }
}
