/*
 * Decodes reconciliation server JSON into store, record, summary, report and event objects, and
 * reads and writes text fields inside a record's nested JSON payload. Most parse methods first
 * pass the response JSON through unwrap, which rejects non-object bodies with a DECODE error and
 * steps into a "data" object when present. parseEvents does its own envelope check instead.
 * parseSummary reuses parseRecord for each item. text and putText both resolve the parent path
 * through nested, so even reading can add empty parent objects to the payload.
 */
package com.elvozo.app.nativeapp

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

internal object NativeReconciliationData {
    val fucaiGames = listOf(
        "" to "",
        "" to "",
        "" to "",
        "scratch" to "",
    )

    val ticaiGames = listOf(
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "scratchT" to "",
    )

    val accounts = listOf(
        "machine" to "",
        "cash" to "",
        "wechat" to "",
        "alipay" to "",
        "bank" to "",
    )

    /**
     * Business dates use the Asia/Shanghai zone whatever the device zone is, so today changes at
     * midnight there.
     */
    fun today(): LocalDate = LocalDate.now(ZoneId.of("Asia/Shanghai"))

    /**
     * Equal dates are valid; only a start after the end is rejected.
     */
    fun isValidSummaryRange(from: LocalDate, to: LocalDate): Boolean = !from.isAfter(to)

    fun parseStores(response: NativeHttpResponse): List<NativeReconciliationStore> {
        // A missing "stores" array gives an empty list rather than an error.
        val rows = unwrap(response.json, "INVALID_STORE_RESPONSE", "")
            .optJSONArray("stores") ?: JSONArray()
        return (0 until rows.length()).mapNotNull { index ->
            val row = rows.optJSONObject(index) ?: return@mapNotNull null
            // The id may arrive as a number or a numeric string; anything else becomes 0 and the
            // row is dropped next.
            val id = numberAsLong(row.opt("id"))
            // Non-object rows and ids of 0 or below are skipped silently, so the list can be
            // shorter than the array.
            if (id <= 0L) return@mapNotNull null
            NativeReconciliationStore(
                id = id,
                name = row.optString("name").ifBlank { "" },
                mine = row.optBoolean("mine", false),
            )
        }
    }

    fun parseRecord(response: NativeHttpResponse): NativeReconciliationRecord {
        val payload = unwrap(response.json, "INVALID_RECONCILIATION_RESPONSE", "")
        val storeId = numberAsLong(payload.opt("storeId"))
        val businessDate = payload.optString("businessDate")
        // A record needs a positive store id and a non-blank businessDate, otherwise decoding
        // fails with a DECODE error.
        if (storeId <= 0L || businessDate.isBlank()) {
            throw NativeApiException(
                NativeErrorState(
                    kind = NativeErrorKind.DECODE,
                    code = "INVALID_RECONCILIATION_RESPONSE",
                    message = "对账接口缺少门店或日期",
                ),
            )
        }
        // Without a permissions object every flag defaults to false.
        val permissions = payload.optJSONObject("permissions") ?: JSONObject()
        // The record id is not checked, so a missing id decodes as 0. sharedCalculation stays null
        // when absent, while payload and calculation fall back to empty objects.
        return NativeReconciliationRecord(
            id = numberAsLong(payload.opt("id")),
            storeId = storeId,
            businessDate = payload.optString("businessDate"),
            category = payload.optString("category", "fucai"),
            status = payload.optString("status", "draft"),
            version = payload.optInt("version", 0),
            payload = payload.optJSONObject("payload") ?: JSONObject(),
            calculation = payload.optJSONObject("calculation") ?: JSONObject(),
            note = payload.optString("note"),
            permissions = NativeReconciliationPermissions(
                canEdit = permissions.optBoolean("canEdit", false),
                canSubmit = permissions.optBoolean("canSubmit", false),
                canReview = permissions.optBoolean("canReview", false),
                canUnlock = permissions.optBoolean("canUnlock", false),
            ),
            sharedCalculation = payload.optJSONObject("sharedCalculation"),
            openingLocked = payload.optBoolean("openingLocked", false),
        )
    }

    fun parseSummary(response: NativeHttpResponse): NativeReconciliationSummary {
        val payload = unwrap(response.json, "INVALID_RECONCILIATION_SUMMARY", "")
        val rows = payload.optJSONArray("items") ?: JSONArray()
        return NativeReconciliationSummary(
            storeId = numberAsLong(payload.opt("storeId")),
            from = payload.optString("from"),
            to = payload.optString("to"),
            category = payload.optString("category", "fucai"),
            records = (0 until rows.length()).mapNotNull { index ->
                val item = rows.optJSONObject(index) ?: return@mapNotNull null
                // Each item is wrapped in a 200 response and sent through parseRecord. An item
                // holding its own "data" object is read from that inner object, and one item
                // without store id or date fails the whole summary.
                parseRecord(
                    NativeHttpResponse(
                        statusCode = 200,
                        body = item.toString(),
                        json = item,
                    ),
                )
            },
        )
    }

    fun parseReport(response: NativeHttpResponse): NativeReconciliationReport {
        val payload = unwrap(response.json, "INVALID_RECONCILIATION_REPORT", "")
        val totals = payload.optJSONObject("totals")
        val entries = payload.optJSONArray("entries")
        // Both totals and entries must be present, even when entries is an empty array.
        if (totals == null || entries == null) {
            throw NativeApiException(
                NativeErrorState(
                    kind = NativeErrorKind.DECODE,
                    code = "INVALID_RECONCILIATION_REPORT",
                    message = "",
                ),
            )
        }
        // data keeps the whole payload. Non-object entries are dropped, and canExport defaults to
        // false.
        return NativeReconciliationReport(
            data = payload,
            totals = totals,
            entries = (0 until entries.length()).mapNotNull { index -> entries.optJSONObject(index) },
            canExport = payload.optBoolean("canExport"),
        )
    }

    fun parseEvents(response: NativeHttpResponse): List<NativeReconciliationEvent> {
        val payload = response.json as? JSONObject
            ?: throw NativeApiException(
                NativeErrorState(
                    kind = NativeErrorKind.DECODE,
                    code = "INVALID_RECONCILIATION_EVENTS",
                    message = "",
                ),
            )
        // Rows come from a "data" array, an "events" array inside a "data" object, or a top-level
        // "events" array. A present "data" of any other type wins and yields no events.
        val rows = when (val value = payload.opt("data") ?: payload.opt("events")) {
            is JSONArray -> value
            is JSONObject -> value.optJSONArray("events") ?: JSONArray()
            else -> JSONArray()
        }
        return (0 until rows.length()).mapNotNull { index ->
            val item = rows.optJSONObject(index) ?: return@mapNotNull null
            NativeReconciliationEvent(
                action = item.optString("action").ifBlank { "" },
                fromStatus = item.optString("fromStatus"),
                toStatus = item.optString("toStatus"),
                version = item.optInt("version", 0),
                createdAt = item.optString("createdAt"),
            )
        }
    }

    // Accepts both a bare object and one wrapped in a "data" envelope.
    fun unwrap(value: Any?, errorCode: String, message: String): JSONObject {
        // For example, {"data":{"id":1}} returns the inner object, while {"id":1} or a non-object
        // "data" returns the root.
        val root = value as? JSONObject
            ?: throw NativeApiException(
                NativeErrorState(kind = NativeErrorKind.DECODE, code = errorCode, message = message),
            )
        return root.optJSONObject("data") ?: root
    }

    // Walks down the parent path, creating missing objects along the way.
    fun nested(payload: JSONObject, parent: String): JSONObject {
        // A blank parent returns the payload itself, so reads and writes then work at top level.
        if (parent.isBlank()) return payload
        var current = payload
        // A key holding a non-object value is overwritten with a new empty object.
        parent.split(*charArrayOf()).filter { it.isNotBlank() }.forEach { key ->
            current = current.optJSONObject(key) ?: JSONObject().also { current.put(key, it) }
        }
        return current
    }

    fun text(payload: JSONObject, parent: String, key: String): String {
        // Because nested runs first, reading under a parent path can add empty objects to the
        // payload.
        var current: Any? = nested(payload, parent)
        key.split(*charArrayOf()).filter { it.isNotBlank() }.forEach { part -> current = (current as? JSONObject)?.opt(part) }
        return when (val raw = current) {
            // Missing keys and JSON null both read as "". A value putText stored from "12" is the
            // Double 12.0 and reads back as "12.0".
            null, JSONObject.NULL -> ""
            is Number -> raw.toString()
            else -> raw.toString()
        }
    }

    // Blank values remove the key; numeric text is stored as a number.
    fun putText(payload: JSONObject, parent: String, key: String, value: String) {
        val parts = key.split(*charArrayOf()).filter { it.isNotBlank() }
        // A key with no non-blank parts is a no-op.
        if (parts.isEmpty()) return
        var current = nested(payload, parent)
        // Intermediate parts get objects created, replacing any non-object value there.
        parts.dropLast(1).forEach { part ->
            current = current.optJSONObject(part) ?: JSONObject().also { current.put(part, it) }
        }
        // The key is removed first so that a blank value leaves it absent rather than empty.
        current.remove(parts.last())
        if (value.trim().isNotEmpty()) {
            // "3.50" is stored as 3.5, while "abc" is stored as the trimmed string.
            current.put(parts.last(), value.trim().toDoubleOrNull() ?: value.trim())
        }
    }

    /**
     * Doubles are truncated, so 1.9 gives 1, and a string like "1.5" that is not a whole number
     * gives 0.
     */
    private fun numberAsLong(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0L
        else -> 0L
    }
}
