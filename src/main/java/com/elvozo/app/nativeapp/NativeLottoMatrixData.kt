/*
 * Builds rotation-matrix requests and checks the option and result replies against per-game zone
 * rules. Both reply readers go through unwrap, which turns a failed reply into an exception.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object NativeLottoMatrixData {
    fun unwrap(root: JSONObject): JSONObject {
        val data = root.optJSONObject("data") ?: root
        // A missing ok flag counts as success; the message falls back from data's error to root's
        // error, then to a default.
        if (!root.optBoolean("ok", true) || !data.optBoolean("ok", true)) throw IllegalArgumentException(data.optString("error").ifBlank { root.optString("error").ifBlank { "矩阵请求失败" } })
        return data
    }
    fun options(root: JSONObject, pick: Int): List<NativeRotationMatrixOption> {
        // Non-object entries are skipped and only options whose n equals pick are kept; with pick
        // 6, (zj,bj) pairs (5,5),(6,6),(4,4) come out as (6,6),(4,4),(5,5).
        val array = unwrap(root).optJSONArray("options") ?: error("服务器未返回矩阵选项")
        // Options with zj == bj == pick come first, then by zj and bj.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(NativeRotationMatrixData::option) }.filter { it.n == pick }.sortedWith(compareBy<NativeRotationMatrixOption> { if (it.zj == pick && it.bj == pick) 0 else 1 }.thenBy { it.zj }.thenBy { it.bj })
    }
    @Throws(JSONException::class)
    fun payload(game: String, numbers: Map<String, Collection<Int>>, options: Map<String, NativeRotationMatrixOption>): JSONObject {
        require(game == "ssq" || game == "dlt")
        val rules = NativeRotationMatrixData.game(game)
        val zones = JSONObject()
        rules.zones.forEach { zone ->
            val values = numbers[zone.key].orEmpty().distinct().sorted()
            // Values are deduplicated and sorted first, so [5,3,3,9] counts as three values
            // [3,5,9]; any out-of-range number fails the zone.
            if (values.size < zone.pick || values.any { it < zone.minimum || it > zone.maximum }) throw IllegalArgumentException("${zone.name}至少选择${zone.pick}个有效号码")
            val option = options[zone.key] ?: error("${zone.name}请选择中几保几")
            // The chosen option must be built for exactly this zone's pick count.
            require(option.n == zone.pick)
            zones.put(zone.key, JSONObject().put("numbers", JSONArray(values)).put("zj", option.zj).put("bj", option.bj))
        }
        return JSONObject().put("gameKey", game).put("zones", zones)
    }
    fun result(root: JSONObject, game: String): JSONObject {
        val data = unwrap(root)
        require(data.optString("gameKey") == game) { "服务器返回了其他彩种结果" }
        require(data.optJSONObject("verification")?.optBoolean("passed") == true) { "矩阵覆盖验证未通过" }
        val rules = NativeRotationMatrixData.game(game)
        val tickets = data.optJSONArray("tickets") ?: error("矩阵结果没有票据")
        // The reported count must match the ticket array, and an empty result is refused.
        require(data.optLong("count", -1L) == tickets.length().toLong() && tickets.length() > 0) { "矩阵票据数量不完整" }
        repeat(tickets.length()) { index ->
            val ticket = tickets.getJSONArray(index)
            require(ticket.length() == rules.zones.size) { "矩阵结果分区不完整" }
            // Each ticket holds one array per zone in rule order, with exactly pick distinct
            // in-range numbers; wrong JSON types throw JSONException.
            rules.zones.forEachIndexed { zi, zone -> val values = ticket.getJSONArray(zi).let { array -> List(array.length()) { array.getInt(it) } }; require(values.size == zone.pick && values.toSet().size == zone.pick && values.all { it in zone.minimum..zone.maximum }) { "矩阵结果${zone.name}号码无效" } }
        }
        return data
    }
}
