/*
 * Turns a store's availability JSON into a checked NativeAvailability and, in the other direction,
 * builds the JSON body that changes its configuration. parse rejects any response outside the
 * accepted states, modes, time zone and interval range. update applies the same mode and hours
 * rules, and it needs a value from parse whose configuration is present and editable, because it
 * copies that configuration's version.
 */
package com.elvozo.app.chat.ui

import java.time.LocalDateTime
import java.time.LocalTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object NativeAvailabilityData {
    val modes = linkedMapOf("duty" to "按实际值班", "scheduled" to "按每周营业时间", "holiday" to "放假", "paused" to "暂停使用")

    fun parse(raw: JSONObject): NativeAvailability {
        val storeId = NativePrivatePanelData.number(raw, "storeId")
        require(storeId > 0)
        val status = checkNotNull(raw.optJSONObject("availability"))
        val state = NativePrivatePanelData.text(status, "state")
        require(state in setOf("available", "outside_hours", "holiday", "paused", "no_staff"))
        val capabilities = raw.optJSONObject("capabilities")
        // Only a JSON boolean true enables configuring; a missing field or the string "true" does
        // not.
        val canConfigure = capabilities?.opt("canConfigure") == true
        val config = raw.optJSONObject("configuration")?.let { item ->
            require(NativePrivatePanelData.text(item, "timeZone") == "Asia/Shanghai")
            val mode = NativePrivatePanelData.text(item, "mode")
            require(mode in modes)
            val hours = NativePrivatePanelData.objects(item, "weeklyHours").map {
                NativeWeeklyHours(NativePrivatePanelData.number(it, "dayOfWeek").toInt(),
                    NativePrivatePanelData.text(it, "start"), NativePrivatePanelData.text(it, "end"))
            }
            validateHours(hours)
            val version = NativePrivatePanelData.number(item, "version")
            val enabled = NativePrivatePanelData.flag(item, "enabled")
            val replyText = NativePrivatePanelData.text(item, "replyText")
            val next = NativePrivatePanelData.optionalText(item, "nextAvailableAt")
            val interval = NativePrivatePanelData.number(item, "intervalSeconds")
            // The interval must be 60 to 86400 seconds, inclusive.
            require(interval in 60L until 86401)
            NativeAvailabilityConfiguration(version, enabled, mode, replyText, hours, next, interval)
        }
        // A configurable store must include its configuration; a read-only one may omit it.
        require(!canConfigure || config != null)
        return NativeAvailability(storeId, NativePrivatePanelData.text(raw, "storeName"), state,
            NativePrivatePanelData.text(status, "label"), NativePrivatePanelData.flag(status, "acceptingNewReception"),
            NativePrivatePanelData.optionalText(status, "nextAvailableAt"), canConfigure, config)
    }

    fun validateHours(hours: List<NativeWeeklyHours>) {
        // At most 14 ranges overall, with no limit per day.
        require(hours.size <= 14)
        hours.forEach {
            // The regex checks only the HH:mm shape, so "9:00" fails here, while "25:00" passes
            // and then fails in LocalTime.parse.
            require(it.day in 1..7 && Regex("""\d{2}:\d{2}""").matches(it.start) && Regex("""\d{2}:\d{2}""").matches(it.end))
            // Ranges whose start is later than their end, such as 22:00 to 02:00, are allowed.
            require(LocalTime.parse(it.start) != LocalTime.parse(it.end)) { "营业开始与结束时间不能相同" }
        }
    }

    fun update(value: NativeAvailability, operationId: String, enabled: Boolean, mode: String,
               reply: String, hours: List<NativeWeeklyHours>, next: String?, interval: Long): JSONObject {
        require(value.canConfigure)
        val current = checkNotNull(value.configuration)
        // Parsed only to reject a malformed operation id.
        UUID.fromString(operationId)
        require(mode in modes && reply.length <= 500 && interval in 60L until 86401)
        // next is parsed only to check that it is an ISO local date-time without an offset.
        validateHours(hours); next?.let { LocalDateTime.parse(it) }
        // A null next is written as JSONObject.NULL so the key stays present with an explicit
        // null, because put with null would drop the key.
        return JSONObject().put("expectedVersion", current.version).put("operationId", operationId)
            .put("enabled", enabled).put("mode", mode).put("timeZone", "Asia/Shanghai").put("replyText", reply)
            .put("weeklyHours", JSONArray(hours.map { JSONObject().put("dayOfWeek", it.day)
                .put("start", it.start).put("end", it.end) })).put("nextAvailableAt", next ?: JSONObject.NULL)
            .put("intervalSeconds", interval)
    }
}
