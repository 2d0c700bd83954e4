/*
 * Validates lottery recommendation data held in org.json objects and shapes it for publishing.
 * manualModel turns typed number groups into a model with the same layout as a recommendation
 * response, and algorithm picks one strategy variant out of such a response. snapshot copies
 * whitelisted fields and rebuilds the recommendation, and payload checks the issue, title and body
 * before attaching selectionRules computed from that snapshot. canonicalSelection is the shared
 * gate: every path that emits numbers runs through it, so a malformed zone, position or value set
 * throws IllegalArgumentException before any output is built. No state is kept between calls.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

object NativeRecommendationDraft {
    /**
     * The game and zone are joined with a colon before matching, so "ssq:red" resolves but
     * "dlt:red" throws; canonicalSelection and manualModel both rely on that throw to reject a
     * zone that does not belong to the game.
     */
    fun lottoZoneName(gameKey: String, zoneKey: String) = when ("$gameKey:$zoneKey") {
        "ssq:red" -> "红球"; "ssq:blue" -> "蓝球"; "dlt:front" -> "前区"; "dlt:back" -> "后区"
        else -> throw IllegalArgumentException("当前彩种的号码分区无效")
    }

    /**
     * Returns the model itself when its own algorithmId matches; otherwise returns the first
     * strategyVariants entry with that id. A missing or empty array reaches the throw, the same as
     * having no match.
     */
    fun algorithm(model: JSONObject, id: String = "stable") =
        if (model.optString("algorithmId") == id) model
        else (model.optJSONArray("strategyVariants") ?: JSONArray()).let { variants ->
            (0 until variants.length()).firstNotNullOfOrNull { index ->
                variants.getJSONObject(index).takeIf { it.optString("algorithmId") == id }
            } ?: throw IllegalArgumentException("推荐响应缺少所选算法：$id")
        }

    /**
     * The output begins with ruleType, modeId and gameKey, then every key of the canonical
     * selection is copied over: kind plus values, zones or positions, and for lotto-kill also
     * zoneKey and zoneName.
     */
    fun selectionRules(model: JSONObject): JSONObject {
        val mode = model.getJSONObject("mode")
        val recommendation = model.getJSONObject("current").getJSONObject("recommendation")
        val selection = canonicalSelection(model.getString("gameKey"), mode.getString("kind"), recommendation, mode.optString("zoneKey"))
        return JSONObject()
            .put("ruleType", "ai-reference")
            .put("modeId", mode.getString("id"))
            .put("gameKey", model.getString("gameKey"))
            .also { rules -> selection.keys().forEach { rules.put(it, selection.get(it)) } }
            .also { rules ->
                model.optString("algorithmId").takeIf(String::isNotBlank)?.let {
                    val current = model.getJSONObject("current")
                    rules.put("aiProvenance", JSONObject()
                        .put("algorithmId", model.optString("algorithmId")).put("algorithmName", model.optString("algorithmName"))
                        .put("algorithmVersion", model.optString("algorithmVersion"))
                        .put("sourcePeriod", current.optString("sourcePeriod")).put("targetPeriod", current.optString("targetPeriod"))
                        .put("settings", model.optJSONObject("settings") ?: JSONObject()))
                }
            }
    }

    /**
     * When expectedZoneKey is non-blank it takes priority over the source's zoneKey; the result
     * never carries fields outside the canonical shape.
     */
    fun canonicalSelection(gameKey: String, kind: String, source: JSONObject, expectedZoneKey: String = ""): JSONObject {
        require(kind in listOf("digits", "full", "sum", "span", "position", "position-kill", "kill", "kl8-recommend", "kl8-kill", "lotto-combo", "lotto-kill")) { "推荐号码类型无效" }
        require(!source.has("kind") || source.getString("kind") == kind) { "推荐号码类型与玩法不一致" }
        val selection = JSONObject().put("kind", kind)
        when (kind) {
            "lotto-combo" -> {
                require(!source.has("positions")) { "推荐号码结构混合" }
                // The key order is fixed, so the output zones always come as red then blue (or
                // front then back), whatever order the source used.
                val keys = when (gameKey) { "ssq" -> listOf("red", "blue"); "dlt" -> listOf("front", "back"); else -> error("当前彩种没有分区复式") }
                require(source.has("zones")) { "推荐分区缺失" }
                val zones = source.getJSONArray("zones"); require(zones.length() == keys.size) { "推荐分区数量不完整" }
                val rows = (0 until zones.length()).map(zones::getJSONObject)
                // The length check above and this set comparison together rule out duplicates:
                // rows keyed red and red give the set {red}, which does not equal {red, blue}.
                require(rows.map { it.getString("key") }.toSet() == keys.toSet()) { "推荐分区缺失或重复" }
                val canonical = keys.map { key -> rows.single { it.getString("key") == key } }
                val numbers = canonical.map { numberValues(it.getJSONArray("values")) }
                // An optional flat values list must equal the zones concatenated in canonical
                // order. For example, red [1,2] and blue [3] require [1,2,3]. Uniqueness is off
                // because the same number may appear in both zones.
                if (source.has("values")) require(numberValues(source.getJSONArray("values"), unique = false) == numbers.flatten()) { "复式展开号码与分区号码不一致" }
                selection.put("zones", JSONArray().apply { keys.forEachIndexed { index, key ->
                    put(JSONObject().put("key", key).put("name", lottoZoneName(gameKey, key)).put("values", JSONArray(numbers[index])))
                } })
                return selection
            }
            "position", "position-kill" -> {
                require(!source.has("values") && !source.has("zones")) { "推荐号码结构混合" }
                require(gameKey in listOf("fc3d", "pl3", "pl5")) { "当前彩种没有定位玩法" }
                // pl5 has five positions; fc3d and pl3 have three.
                val count = if (gameKey == "pl5") 5 else 3; require(source.has("positions")) { "推荐位置缺失" }
                val positions = source.getJSONArray("positions"); require(positions.length() == count) { "推荐位置数量不完整" }
                val rows = (0 until positions.length()).map(positions::getJSONObject)
                // Position numbers must be exactly 1..count, and the output is rebuilt in that
                // order with names such as "2位", whatever order the rows had.
                require(rows.map { integer(it["position"]) }.toSet() == (1..count).toSet()) { "推荐位置缺失或重复" }
                selection.put("positions", JSONArray().apply { (1..count).forEach { position ->
                    put(JSONObject().put("position", position).put("name", "${position}位").put("values", JSONArray(numberValues(rows[rows.indexOfFirst { integer(it["position"]) == position }].getJSONArray("values")))))
                } })
                return selection
            }
        }
        // All remaining kinds use a single flat values list.
        require(!source.has("positions") && !source.has("zones")) { "推荐号码结构混合" }
        require(source.has("values")) { "推荐号码缺失" }
        selection.put("values", JSONArray(numberValues(source.getJSONArray("values"))))
        // The mode's zoneKey takes priority; the source's zoneKey is used only when the mode's is
        // blank. If the source also has one, the two must agree, and lottoZoneName then rejects a
        // zone that does not belong to the game.
        if (kind == "lotto-kill") (expectedZoneKey.takeIf(String::isNotBlank) ?: source.getString("zoneKey"))
            .also { key -> require(!source.has("zoneKey") || source.getString("zoneKey") == key) { "推荐号码分区与玩法不一致" } }
            .let { key -> selection.put("zoneKey", key).put("zoneName", lottoZoneName(gameKey, key)) }
        return selection
    }

    /**
     * Accepts only a Number that is finite, within Int range and whole: 3.0 becomes 3, while 3.5
     * or the string "3" throws.
     */
    private fun integer(value: Any?) = (value as? Number)
        ?.takeIf { it.toDouble().isFinite() && it.toDouble() in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() && it.toDouble() == it.toInt().toDouble() }
        ?.toInt() ?: throw IllegalArgumentException("推荐号码或位置必须是整数")

    /**
     * The list must be non-empty. Duplicates are rejected unless unique is false.
     */
    private fun numberValues(source: JSONArray, unique: Boolean = true): List<Int> {
        require(source.length() > 0) { "推荐号码不能为空" }
        return (0 until source.length()).map { integer(source.get(it)) }.also { values ->
            require(!unique || values.distinct().size == values.size) { "同组号码不能重复" }
        }
    }

    /**
     * Only the listed fields are copied, and the recommendation is rebuilt through
     * canonicalSelection. Because of this, malformed numbers throw here, and any extra fields in
     * the source are dropped.
     */
    fun snapshot(model: JSONObject): JSONObject {
        val snapshot = JSONObject()
        listOf("gameKey", "gameName", "mode", "settings", "algorithmId", "algorithmName", "algorithmVersion").forEach { key -> if (model.has(key)) snapshot.put(key, model.get(key)) }
        val current = model.getJSONObject("current")
        val currentSnapshot = JSONObject()
        listOf("sourcePeriod", "sourceDate", "targetPeriod", "targetDate", "recommendationText", "reasons", "settlementRule").forEach { key -> if (current.has(key)) currentSnapshot.put(key, current.get(key)) }
        val source = current.getJSONObject("recommendation"); val mode = model.getJSONObject("mode")
        val recommendation = canonicalSelection(model.getString("gameKey"), mode.getString("kind"), source, mode.optString("zoneKey"))
        // count and displayWidth are carried over as display hints without validation.
        listOf("count", "displayWidth").forEach { key -> if (source.has(key)) recommendation.put(key, source.get(key)) }
        return snapshot.put("current", currentSnapshot.put("recommendation", recommendation))
    }

    /**
     * The issue must be 5 to 12 digits after trimming. The title (1..80 characters) and body
     * (1..8000) are also length-checked after trimming.
     */
    fun payload(model: JSONObject, title: String, content: String): JSONObject {
        val current = model.getJSONObject("current")
        val issue = current.optString("targetPeriod").trim()
        require(Regex("[0-9]{5,12}").matches(issue)) { "请填写有效的单期期号" }
        val cleanTitle = title.trim(); val body = content.trim()
        require(cleanTitle.length in 1..80 && body.length in 1..8000) { "标题最多80字，正文最多8000字，均不能为空" }
        // selectionRules receives the snapshot rather than the raw model, so the published rules
        // come from the same canonical numbers. priceCoins is always 0, and publicationConfirmed
        // is always true.
        return JSONObject().put("lottery", model.getString("gameKey")).put("issue", issue).put("title", cleanTitle).put("content", body)
            .put("playKey", model.getJSONObject("mode").getString("name")).put("numbers", current.optString("recommendationText"))
            .put("selectionRules", selectionRules(snapshot(model))).put("priceCoins", 0).put("publicationConfirmed", true)
    }

    fun manualModel(gameKey: String, gameName: String, mode: JSONObject, issue: String, groups: List<String>): JSONObject {
        val kind = mode.getString("kind")
        require(groups.isNotEmpty()) { "请填写推荐号码" }
        // This flag is true for kl8, ssq and dlt. Those games take separated multi-digit numbers
        // starting at 1 and display them two wide; the other games take digits from 0 to 9.
        val kl8 = gameKey in listOf("kl8", "ssq", "dlt")
        val requiredSlots = when (kind) {
            "lotto-combo" -> 2
            "position", "position-kill" -> if (gameKey == "pl5") 5 else 3
            else -> 1
        }
        // Exactly one group per slot is required: two for lotto-combo, three or five for the
        // position kinds, and one otherwise.
        require(groups.size == requiredSlots) { "请填写全部位置或分区" }
        val parsed = groups.mapIndexed { index, text ->
            val trimmed = text.trim()
            require(trimmed.isNotBlank() && trimmed.all { it.isDigit() || it.isWhitespace() || it in ",，、" }) {
                "号码请用空格或逗号分隔"
            }
            // For games outside the flag set, other than sum and span, each digit character is a
            // separate number, so "123" and "1 2 3" both give [1,2,3]. Otherwise the text is split
            // on spaces and commas, so "12 3" gives [12,3]; sum and span need this because their
            // values can have two digits.
            val tokens = if (!kl8 && kind !in listOf("sum", "span")) trimmed.filter(Char::isDigit).map(Char::toString)
            else trimmed.split(Regex("[\\s,，、]+")).filter(String::isNotBlank)
            val values = tokens.map { it.toIntOrNull() ?: error("号码格式无效") }
            require(values.distinct().size == values.size) { "同组号码不能重复" }
            // The upper bound is 27 for sum, 9 for the digit games, 80 for kl8, 16 for the ssq blue
            // zone, 12 for the dlt back zone, 33 for ssq, and 35 otherwise.
            val zone = if (kind == "lotto-kill") mode.optString("zoneKey")
            else if (kind == "lotto-combo" && index == 1) (if (gameKey == "ssq") "blue" else "back") else ""
            val maximum = when {
                kind == "sum" -> 27
                !kl8 -> 9
                gameKey == "kl8" -> 80
                zone == "blue" -> 16
                zone == "back" -> 12
                gameKey == "ssq" -> 33
                else -> 35
            }
            require(values.all { it in (if (kl8) 1 else 0)..maximum }) { "号码不在当前玩法范围内" }
            // sum allows 1 to 12 values and span 1 to 8. Every other kind except lotto-combo must
            // match the mode's count exactly; lotto-combo is checked per zone further on.
            if (kind == "sum" || kind == "span") require(values.size in 1..(if (kind == "sum") 12 else 8)) { "和值最多12个，跨度最多8个" }
            else require(kind == "lotto-combo" || values.size == mode.optInt("count", 0)) { "本玩法每组需要${mode.optInt("count", 0)}个号码" }
            values
        }
        val display = if (kl8) 2 else 1
        val recommendation = JSONObject().put("kind", kind).put("displayWidth", display)
        when (kind) {
            "lotto-combo" -> {
                // Combo zones are sized by primaryCount for the first group and secondaryCount for
                // the second.
                require(parsed[0].size == mode.getInt("primaryCount") && parsed[1].size == mode.getInt("secondaryCount")) {
                    "分区号码数量不符合所选玩法"
                }
                val keys = if (gameKey == "ssq") listOf("red", "blue") else listOf("front", "back")
                recommendation.put("zones", JSONArray().apply { parsed.forEachIndexed { index, values ->
                    put(JSONObject().put("key", keys[index]).put("name", lottoZoneName(gameKey, keys[index])).put("values", JSONArray(values)))
                } })
            }
            "lotto-kill" -> recommendation.put("zoneKey", mode.getString("zoneKey")).put("zoneName", lottoZoneName(gameKey, mode.getString("zoneKey"))).put("values", JSONArray(parsed[0]))
            "position", "position-kill" -> recommendation.put("positions", JSONArray().apply { parsed.forEachIndexed { index, values ->
                put(JSONObject().put("position", index + 1).put("values", JSONArray(values)))
            } })
            else -> recommendation.put("values", JSONArray(parsed[0]))
        }
        // Each group is prefixed and the groups are joined with " | ". For example, pl3 position
        // groups give "1位：1 2 | 2位：3 | 3位：4", and a kl8 group [3,15] is padded to "03 15".
        val text = parsed.mapIndexed { index, values ->
            val prefix = when {
                kind.startsWith("position") -> "${index + 1}位："
                kind == "lotto-combo" -> "${lottoZoneName(gameKey, (if (gameKey == "ssq") listOf("red", "blue") else listOf("front", "back"))[index])}："
                kind == "lotto-kill" -> "${lottoZoneName(gameKey, mode.getString("zoneKey"))}排除："
                else -> ""
            }
            prefix + values.joinToString(" ") { if (display == 2) it.toString().padStart(2, '0') else it.toString() }
        }.joinToString(" | ")
        // The model has the layout that snapshot, selectionRules and payload read: gameKey, mode,
        // and current holding targetPeriod, recommendation and recommendationText.
        return JSONObject().put("gameKey", gameKey).put("gameName", gameName).put("mode", mode).put("current", JSONObject().put("targetPeriod", issue).put("recommendation", recommendation).put("recommendationText", text))
    }
}
