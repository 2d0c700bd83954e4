/*
 * Builds CSV and JSON exports from a filtered window of reconciliation records. csv writes a
 * header and then one row per record, using value to read nested JSON fields and csvCell to quote
 * cells; json wraps the filter, a count and a copy of each record made by recordJson.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal object NativeReconciliationExportData {
    fun csv(window: NativeReconciliationExportWindow): String = buildString {
        // Column order here must match the listOf order below: 17 columns, and the first four
        // repeat the window filter on every row.
        append("exportStoreId,from,to,category,id,storeId,businessDate,recordCategory,status,version,profit,expenses,bonus,actualNet,note,payload,calculation\n")
        // The bonus column reads key bonusT for ticai records and bonus for all others; payload
        // and calculation are written as whole JSON text.
        window.records.forEach { record ->
            append(
                listOf(
                    window.storeId, window.from, window.to, window.category,
                    record.id, record.storeId, record.businessDate, record.category,
                    record.status, record.version, value(record.calculation, "profit"),
                    value(record.payload.optJSONObject("expenses"), "expense"),
                    value(record.payload.optJSONObject("expenses"), if (record.category == "ticai") "bonusT" else "bonus"),
                    value(record.calculation, "actualNet"), record.note,
                    record.payload.toString(), record.calculation.toString()
                ).joinToString(",") { csvCell(it) }
            )
            append('\n')
        }
    }

    fun json(window: NativeReconciliationExportWindow, exportedAt: String): JSONObject = JSONObject().apply {
        put("exportedAt", exportedAt)
        put("storeId", window.storeId)
        put("from", window.from)
        put("to", window.to)
        put("category", window.category)
        put("count", window.records.size)
        put("records", JSONArray().also { rows -> window.records.forEach { rows.put(recordJson(it)) } })
        put("notice", "仅导出当前筛选已从服务端读取的对账记录，不包含未加载日期。")
    }

    private fun recordJson(record: NativeReconciliationRecord) = JSONObject().apply {
        put("id", record.id)
        put("storeId", record.storeId)
        put("businessDate", record.businessDate)
        put("category", record.category)
        put("status", record.status)
        put("version", record.version)
        // Rebuilding from text gives the export its own objects, separate from the record's.
        put("payload", JSONObject(record.payload.toString()))
        put("calculation", JSONObject(record.calculation.toString()))
        put("note", record.note)
    }

    /**
     * A missing object, a missing key or a JSON null all give an empty cell, while {"profit":12.5}
     * read with key profit gives 12.5.
     */
    private fun value(value: JSONObject?, key: String): String = if (value?.isNull(key) == true) "" else value?.opt(key)?.toString().orEmpty()

    private fun csvCell(value: Any?): String {
        val text = value?.toString().orEmpty()
        // Only cells containing a comma, quote or line break are quoted, with inner quotes
        // doubled, so a"b,c becomes "a""b,c".
        if (text.none { it == ',' || it == '"' || it == '\n' || it == '\r' }) return text
        return "\"${text.replace("\"", "\"\"")}\""
    }
}
