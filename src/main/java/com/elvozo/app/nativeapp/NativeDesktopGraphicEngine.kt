/*
 * Computes the models of the desktop graphic screens.
 *
 * relation: the probability-relation graph over the theoretical full set of a game (every 3- or
 * 5-digit number for the digit games, every main-zone number otherwise; drawn history takes no
 * part). The core is the entered number or number set, or the shape picked as focus. For every
 * shape it gives the intersection with the core, P(shape|core), P(core|shape) and the share of the
 * entered numbers inside the shape.
 * atlas: the 彩枢图谱 of the recent draws: every number with its count and current omission over
 * the last ATLAS_WINDOW draws, banded hot, warm and cold, the latest draw linked in draw order.
 * partition: the KL8 partition cards of the last periodCount draws plus a simulated next draw (the
 * 20 most frequent numbers of those draws).
 *
 * A request rendered before (by NativeDesktopGraphicWarmup) is answered from NativeTrendWarmCache.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class NativeDesktopGraphicEngine(context: Context) : NativeBackgroundEngine<JSONObject>(context) {
    override fun compute(input: JSONObject): JSONObject {
        val key = NativeTrendWarmCache.key(input)
        NativeTrendWarmCache.graphicModel(key)?.let { return it }
        return model(input).also { NativeTrendWarmCache.putGraphicModel(key, it) }
    }

    /** One shape of the relation graph: its category index, name and membership test. */
    private class Shape(val category: Int, val name: String, val test: (String) -> Boolean) {
        val key get() = "shape:$name"
    }

    companion object {
        private const val ATLAS_WINDOW = 30
        private const val MAX_FEATURE_NODES = 24

        internal fun model(input: JSONObject): JSONObject {
            val game = input.getString("game")
            val kind = input.getString("kind")
            val model = when (kind) {
                "relation" -> relation(game, input)
                "atlas" -> atlas(game, rows(input))
                "partition" -> partition(input.getInt("periodCount"), rows(input))
                else -> throw IllegalArgumentException("未知图形类型：$kind")
            }
            // The variant counters come back with the model: the view turns each theme's layout by
            // its counter.
            return model.put("game", game).put("kind", kind).put("variants", input.optJSONObject("variants") ?: JSONObject())
        }

        private fun rows(input: JSONObject): List<NativeDrawRow> = input.optJSONArray("rows")?.let { array ->
            List(array.length()) { index ->
                val row = array.getJSONObject(index)
                val values = row.getJSONArray("values")
                NativeDrawRow(row.getString("period"), row.optString("date"), List(values.length()) { values.getInt(it).toString() })
            }
        }.orEmpty()

        private fun width(game: String) = if (NativeDesktopTrendData.isDigit(game)) NativeSupplementaryChartData.widthForGame(game) else 2

        private fun universe(game: String): List<String> {
            if (NativeDesktopTrendData.isDigit(game)) {
                val width = width(game)
                var size = 1
                repeat(width) { size *= 10 }
                return List(size) { it.toString().padStart(width, '0') }
            }
            val zone = NativeOmissionData.zonesForGame(game).first()
            return (zone.minimum..zone.maximum).map { "%02d".format(it) }
        }

        private val digitCategories = listOf("核心", "组选形态", "和值尾", "跨度", "奇偶比", "大小比")
        private val lottoCategories = listOf("核心", "大小", "奇偶", "质合", "012路", "尾数")

        private fun shapes(game: String): List<Shape> {
            if (NativeDesktopTrendData.isDigit(game)) {
                val width = width(game)
                fun digits(value: String) = value.map { it - '0' }
                val group = if (width == 3) listOf("豹子" to 1, "组三" to 2, "组六" to 3) else listOf("全相同" to 1, "有重复" to 0, "全不同" to width)
                return group.map { (name, distinct) ->
                    Shape(1, name) { value ->
                        val count = value.toSet().size
                        if (distinct == 0) count in 2 until width else count == distinct
                    }
                } + (0..9).map { tail -> Shape(2, "和尾$tail") { digits(it).sum() % 10 == tail } } +
                    (0..9).map { span -> Shape(3, "跨度$span") { v -> digits(v).let { d -> d.max() - d.min() } == span } } +
                    (width downTo 0).map { odd -> Shape(4, "${odd}奇${width - odd}偶") { v -> digits(v).count { it % 2 == 1 } == odd } } +
                    (width downTo 0).map { big -> Shape(5, "${big}大${width - big}小") { v -> digits(v).count { it >= 5 } == big } }
            }
            val zone = NativeOmissionData.zonesForGame(game).first()
            val half = (zone.minimum + zone.maximum) / 2
            fun prime(n: Int) = n >= 2 && (2 until n).none { n % it == 0 }
            return listOf(
                Shape(1, "大号") { it.toInt() > half }, Shape(1, "小号") { it.toInt() <= half },
                Shape(2, "奇号") { it.toInt() % 2 == 1 }, Shape(2, "偶号") { it.toInt() % 2 == 0 },
                Shape(3, "质号") { prime(it.toInt()) }, Shape(3, "合号") { !prime(it.toInt()) },
            ) + (0..2).map { road -> Shape(4, "${road}路") { it.toInt() % 3 == road } } +
                (0..9).map { tail -> Shape(5, "尾$tail") { it.toInt() % 10 == tail } }
        }

        /** Digits of an entry padded to the game's width, or the set of valid numbers in a text. */
        private fun entered(game: String, mode: String, text: String, all: Set<String>): List<String> {
            val width = width(game)
            val tokens = if (mode == "number") listOf(text.filter(Char::isDigit).take(if (NativeDesktopTrendData.isDigit(game)) width else 2))
            else text.split(Regex("[^0-9]+"))
            return tokens.filter { it.isNotBlank() }
                .map { token -> if (NativeDesktopTrendData.isDigit(game)) token.padStart(width, '0') else "%02d".format(token.toInt()) }
                .filter { it in all }.distinct()
        }

        private fun relation(game: String, input: JSONObject): JSONObject {
            val all = universe(game)
            val allSet = all.toSet()
            val shapes = shapes(game)
            val numbers = entered(game, input.getString("mode"), input.getString("numbers"), allSet)
            require(numbers.isNotEmpty()) { "请输入有效号码" }
            val focus = shapes.firstOrNull { it.key == input.optString("focusKey") }
            val core = focus?.let { shape -> all.filter(shape.test) } ?: numbers
            val coreName = focus?.name ?: numbers.take(3).joinToString(",") + if (numbers.size > 3) "等${numbers.size}组" else ""
            val coreSet = core.toSet()
            val rows = shapes.filter { it !== focus }.mapNotNull { shape ->
                val members = all.count(shape.test)
                val intersection = core.count(shape.test)
                if (intersection == 0 || members == 0) null
                else JSONObject()
                    .put("feature", JSONObject().put("key", shape.key).put("name", shape.name).put("category", shape.category))
                    .put("intersection", intersection)
                    .put("conditional", intersection.toDouble() / coreSet.size)
                    .put("reverse", intersection.toDouble() / members)
                    .put("selected", numbers.count(shape.test).toDouble() / numbers.size)
            }.sortedWith(compareByDescending<JSONObject> { it.getDouble("conditional") }.thenByDescending { it.getDouble("reverse") })
            val coreKey = "shape:$coreName"
            val featureNodes = rows.take(MAX_FEATURE_NODES)
            val categories = if (NativeDesktopTrendData.isDigit(game)) digitCategories else lottoCategories
            return JSONObject()
                .put("meta", JSONObject().put("title", "概率关系图 · $coreName").put("period", ""))
                .put("size", all.size)
                .put("numbers", JSONArray(numbers))
                .put("categories", JSONArray(categories.map { JSONObject().put("name", it) }))
                .put("nodes", JSONArray(listOf(JSONObject().put("key", coreKey).put("name", coreName).put("kind", "core").put("category", 0).put("value", 1.0)) +
                    featureNodes.map { row ->
                        val feature = row.getJSONObject("feature")
                        JSONObject().put("key", feature.getString("key")).put("name", feature.getString("name")).put("kind", "feature")
                            .put("category", feature.getInt("category")).put("value", row.getDouble("conditional"))
                    }))
                .put("edges", JSONArray(featureNodes.map { row ->
                    JSONObject().put("source", coreKey).put("target", row.getJSONObject("feature").getString("key"))
                        .put("value", row.getDouble("conditional")).put("relation", JSONObject().put("intersection", row.getInt("intersection")))
                }))
                .put("details", JSONObject().put("title", "核心：$coreName（${coreSet.size}组）")
                    .put("subtitle", "按 P(形态|核心) 从高到低").put("rows", JSONArray(rows)))
        }

        private fun atlas(game: String, rows: List<NativeDrawRow>): JSONObject {
            require(rows.isNotEmpty()) { "暂无开奖历史" }
            val recent = rows.takeLast(ATLAS_WINDOW)
            val digit = NativeDesktopTrendData.isDigit(game)
            // Digit games: one node per position and digit; other games: one per main-zone number.
            val zone = NativeOmissionData.zonesForGame(game).first()
            val names = listOf("万", "千", "百", "十", "个").takeLast(width(game))
            val keys: List<Pair<String, (NativeDrawRow) -> Boolean>> = if (digit) {
                names.indices.flatMap { position -> (0..9).map { d -> "${names[position]}$d" to { row: NativeDrawRow -> row.values.getOrNull(position)?.toIntOrNull() == d } } }
            } else (zone.minimum..zone.maximum).map { n ->
                "%02d".format(n) to { row: NativeDrawRow -> row.values.drop(zone.offset).take(zone.drawCount).any { it.toIntOrNull() == n } }
            }
            val counts = keys.map { (_, hit) -> recent.count(hit) }
            val omissions = keys.map { (_, hit) -> recent.asReversed().takeWhile { !hit(it) }.size }
            val rank = keys.indices.sortedWith(compareByDescending<Int> { counts[it] }.thenBy { omissions[it] })
            val band = IntArray(keys.size).also { bands -> rank.forEachIndexed { order, index -> bands[index] = 1 + order * 3 / keys.size } }
            val latest = rows.last()
            val latestKeys = keys.indices.filter { keys[it].second(latest) }
            return JSONObject()
                .put("meta", JSONObject().put("title", "彩枢图谱 · 近${recent.size}期").put("period", latest.period))
                .put("size", keys.size)
                .put("numbers", JSONArray(latestKeys.map { keys[it].first }))
                .put("categories", JSONArray(listOf("最新开奖", "热号", "温号", "冷号").map { JSONObject().put("name", it) }))
                .put("nodes", JSONArray(keys.indices.map { index ->
                    JSONObject().put("key", "number:${keys[index].first}").put("name", keys[index].first).put("kind", "number")
                        .put("category", if (index in latestKeys) 0 else band[index])
                        .put("value", counts[index].toDouble() / recent.size).put("count", counts[index]).put("omission", omissions[index])
                }))
                .put("edges", JSONArray(latestKeys.zipWithNext().map { (from, to) ->
                    JSONObject().put("source", "number:${keys[from].first}").put("target", "number:${keys[to].first}").put("value", 1.0)
                }))
                .put("details", JSONObject().put("title", "第${latest.period}期").put("subtitle", "近${recent.size}期出现次数").put("rows", JSONArray()))
        }

        private fun partition(periodCount: Int, rows: List<NativeDrawRow>): JSONObject {
            require(rows.isNotEmpty()) { "快乐8暂无开奖历史" }
            val shown = rows.takeLast(periodCount)
            val counts = IntArray(81)
            shown.forEach { row -> row.values.forEach { counts[it.toInt()]++ } }
            val simulated = (1..80).sortedWith(compareByDescending<Int> { counts[it] }.thenBy { it }).take(20).sorted()
            val last = rows.last().period
            // Periods are YYYYNNN; the next period after the year's last one is left to the draw.
            val next = (last.toLong() + 1).toString().padStart(7, '0')
            return JSONObject()
                .put("periodCount", periodCount).put("sourceCount", rows.size)
                .put("rows", JSONArray(shown.map { row ->
                    JSONObject().put("period", row.period).put("date", row.date).put("values", JSONArray(row.values.map(String::toInt)))
                }))
                .put("simulation", JSONObject().put("period", next).put("values", JSONArray(simulated)).put("simulation", true))
        }
    }
}
