/*
 * Turns a JSON object into a validated report by checking the kind and game tags, the period count
 * against a fixed option list and a positive source count. It then decodes every history row and
 * one simulation row through decodeRow, and any failed check throws IllegalArgumentException from
 * require.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

data class NativeKl8PartitionReport(val periods: Int, val sourceCount: Int, val rows: List<NativeKl8PartitionRow>, val simulation: NativeKl8PartitionRow) {
    /**
     * History rows come first and the simulation row comes last.
     */
    val cards get() = rows + simulation
    companion object {
        val periodOptions = listOf(10, 11, 13, 15, 17, 19, 20, 21, 23, 30, 40, 50)
        fun decode(data: JSONObject): NativeKl8PartitionReport {
            require(data.getString("kind") == "partition" && data.getString("game") == "kl8") { "区分图计算类型无效" }
            val periods = data.getInt("periodCount"); val sourceCount = data.getInt("sourceCount")
            require(periodOptions.contains(periods) && sourceCount > 0) { "区分图期数无效" }
            val array = data.getJSONArray("rows")
            val rows = (0 until array.length()).map { index ->
                val row = array.getJSONObject(index)
                decodeRow(row, simulation = false)
            }
            // The row count must equal the smaller of periods and sourceCount, so periods 30 with
            // sourceCount 12 needs exactly 12 rows, each with a distinct period string.
            require(rows.size == minOf(periods, sourceCount) && rows.map { it.period }.distinct().size == rows.size) { "区分图历史长度或期号重复" }
            val simulation = decodeRow(data.getJSONObject("simulation"), simulation = true)
            return NativeKl8PartitionReport(periods, sourceCount, rows, simulation)
        }
        private fun decodeRow(obj: JSONObject, simulation: Boolean): NativeKl8PartitionRow {
            val valuesArray: JSONArray = obj.getJSONArray("values")
            val values = (0 until valuesArray.length()).map(valuesArray::getInt)
            require(values.size == 20 && values.distinct().size == 20 && values.all { it in 1..80 }) { "区分图号码须为20个不同的1–80号码" }
            val period = obj.getString("period")
            require(Regex("\\d{7}").matches(period)) { "区分图期号无效" }
            // Simulation rows never read a date field and get a fixed label instead.
            val date = if (simulation) "模拟选号 · 等待开奖" else obj.getString("date")
            // Only simulation rows must carry simulation set to true.
            require(!simulation || obj.getBoolean("simulation")) { "区分图日期或模拟标记无效" }
            return NativeKl8PartitionRow(period, date.ifBlank { "--" }, values.toSet(), simulation)
        }
    }
}
