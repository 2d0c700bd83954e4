/*
 * Turns owner-workbench and daily-record JSON responses into NativeOwnerWorkbench and
 * NativeOwnerDailyRecord values. It also builds the body for a daily-record update and derives the
 * summary text and attention flag for each workbench tile. Every response first goes through
 * NativeReconciliationData.unwrap, then its nested objects are required and its counts are coerced
 * by toWorkbenchLong. Any structural or consistency failure calls invalid, which throws a DECODE
 * NativeApiException, so callers get either a fully checked model or an exception. checklistKeys
 * is the fixed key set that parsing and updateBody both enforce.
 */
package com.elvozo.app.nativeapp

import java.time.LocalDate
import org.json.JSONObject

internal object NativeOwnerWorkbenchData {
    /**
     * All sections are fetched with requiredObject before any value is read, so a missing section
     * fails the whole parse. A missing count inside a section only becomes 0.
     */
    fun parse(response: NativeHttpResponse): NativeOwnerWorkbench {
        val data = NativeReconciliationData.unwrap(
            response.json,
            "INVALID_OWNER_WORKBENCH",
            "店主工作台响应格式错误",
        )
        val store = data.requiredObject("store")
        val capabilities = data.requiredObject("capabilities")
        val tickets = data.requiredObject("tickets")
        val reconciliation = data.requiredObject("reconciliation")
        val workforce = data.requiredObject("workforce")
        val availability = workforce.requiredObject("availability")
        val groupBuy = data.requiredObject("groupBuy")
        val alerts = data.requiredObject("alerts")
        val date = data.optString("date")
        val storeId = store.opt("id").toWorkbenchLong()
        // An absent or non-numeric store id coerces to 0, so `<= 0` also catches a missing id. The
        // date is only checked for blankness here.
        if (date.isBlank() || storeId <= 0) invalid("店主工作台缺少门店或日期")
        val storeName = store.optString("name").ifBlank { "未命名门店" }
        val canEditDailyRecord = capabilities.optBoolean("canEditDailyRecord", false)
        val ticketsOpen = tickets.opt("open").toWorkbenchLong()
        val ticketsUrgent = tickets.opt("urgent").toWorkbenchLong()
        val ticketsOverdue = tickets.opt("overdue").toWorkbenchLong()
        // Absent status strings fall back to these defaults, which summary and requiresAttention
        // then treat as the idle cases.
        val reconciliationStatus = reconciliation.optString("status", "not_started")
        val reconciliationRecordCount = reconciliation.opt("recordCount").toWorkbenchLong()
        val reconciliationLockedCount = reconciliation.opt("lockedCount").toWorkbenchLong()
        val workforceState = workforce.optString("currentUserState", "off_duty")
        val availabilityState = availability.optString("state", "closed")
        val availabilityLabel = availability.optString("label")
        val onDutyCount = availability.opt("onDutyCount").toWorkbenchLong()
        val groupBuyActive = groupBuy.opt("active").toWorkbenchLong()
        val groupBuyAwaitingSettlement = groupBuy.opt("awaitingSettlement").toWorkbenchLong()
        val groupBuyFailed = groupBuy.opt("failed").toWorkbenchLong()
        val alertsUnread = alerts.opt("unread").toWorkbenchLong()
        // The raw value is passed on, so a missing or non-object dailyRecord fails inside the
        // private parser.
        val dailyRecord = parseDailyRecord(data.opt("dailyRecord"))
        val workbench = NativeOwnerWorkbench(
            date = date,
            storeId = storeId,
            storeName = storeName,
            canEditDailyRecord = canEditDailyRecord,
            ticketsOpen = ticketsOpen,
            ticketsUrgent = ticketsUrgent,
            ticketsOverdue = ticketsOverdue,
            reconciliationStatus = reconciliationStatus,
            reconciliationRecordCount = reconciliationRecordCount,
            reconciliationLockedCount = reconciliationLockedCount,
            workforceState = workforceState,
            availabilityState = availabilityState,
            availabilityLabel = availabilityLabel,
            onDutyCount = onDutyCount,
            groupBuyActive = groupBuyActive,
            groupBuyAwaitingSettlement = groupBuyAwaitingSettlement,
            groupBuyFailed = groupBuyFailed,
            alertsUnread = alertsUnread,
            dailyRecord = dailyRecord,
        )
        // The embedded record's date has already passed the canonical yyyy-MM-dd round-trip.
        // Requiring equality here therefore forces the workbench date into that form as well.
        if (workbench.dailyRecord.storeId != storeId || workbench.dailyRecord.date != date) {
            invalid("巡店记录与工作台门店或日期不一致")
        }
        return workbench
    }

    /**
     * Unwraps the response and hands the resulting JSONObject to the private Any? overload, so
     * standalone records get the same validation as embedded ones.
     */
    fun parseDailyRecord(response: NativeHttpResponse): NativeOwnerDailyRecord =
        parseDailyRecord(
            NativeReconciliationData.unwrap(
                response.json,
                "INVALID_OWNER_DAILY_RECORD",
                "巡店记录响应格式错误",
            ),
        )

    /**
     * Order matters: updateBody writes keys in this order, and associateWith in the record parser
     * builds its map in this order.
     */
    val checklistKeys = listOf("equipment", "supplies", "notice", "customers", "tickets", "handover")

    /**
     * The key set must match exactly, with no extras and none missing. That guarantees getValue
     * below never throws.
     */
    fun updateBody(version: Long, checklist: Map<String, Boolean>, note: String): JSONObject {
        if (version < 0 || checklist.keys != checklistKeys.toSet()) invalid("巡店记录提交内容不完整")
        // The limit counts UTF-16 chars, and exactly 1200 is accepted.
        if (note.length > 1200) invalid("巡店备忘最多1200字")
        return JSONObject()
            .put("version", version)
            .put("checklist", JSONObject().also { result ->
                checklistKeys.forEach { key -> result.put(key, checklist.getValue(key)) }
            })
            .put("note", note)
    }

    /**
     * Returns the parsed records paired with the server's total. The echoed storeId, from and to
     * must equal the caller's arguments.
     */
    fun history(response: NativeHttpResponse, storeId: Long, from: String, to: String): Pair<List<NativeOwnerDailyRecord>, Int> {
        val data = NativeReconciliationData.unwrap(response.json, "INVALID_OWNER_HISTORY", "巡店历史响应格式错误")
        if (data.opt("storeId").toWorkbenchLong() != storeId || data.optString("from") != from || data.optString("to") != to) {
            invalid("巡店历史与当前门店或日期范围不一致")
        }
        val array = data.optJSONArray("records") ?: invalid("巡店历史缺少记录")
        // Each element gets the full daily-record validation. The string comparisons below order
        // correctly only because every record date is canonical yyyy-MM-dd. Records with exists
        // false are rejected too.
        val records = (0 until array.length()).map { parseDailyRecord(array.opt(it)) }
        // Records must belong to the store, lie within the range, be unique per date and be ordered newest first.
        if (
            records.any { it.storeId != storeId || it.date < from || it.date > to || !it.exists } ||
            records.map { it.date }.distinct().size != records.size ||
            records.zipWithNext().any { (left, right) -> left.date < right.date }
        ) invalid("巡店历史包含范围外记录")
        // A missing total defaults to -1, so it always fails. The total may exceed the page: 7
        // records with total 30 pass, while 7 with total 5 fail.
        val total = data.optInt("total", -1)
        if (total < records.size) invalid("巡店历史总数不合法")
        return records to total
    }

    /**
     * summary and requiresAttention also accept ACQUISITION. Any destination they don't list hits
     * error() and throws IllegalStateException.
     */
    fun hasSummary(destination: NativeStoreWorkbenchDestination): Boolean =
        destination in setOf(
            NativeStoreWorkbenchDestination.TASK_ALERTS,
            NativeStoreWorkbenchDestination.STORE_TICKETS,
            NativeStoreWorkbenchDestination.RECONCILIATION,
            NativeStoreWorkbenchDestination.WORKFORCE,
            NativeStoreWorkbenchDestination.GROUP_BUY,
        )

    fun summary(workbench: NativeOwnerWorkbench, destination: NativeStoreWorkbenchDestination): String =
        when (destination) {
            NativeStoreWorkbenchDestination.ACQUISITION -> "专属二维码 · 查看获客人数"
            NativeStoreWorkbenchDestination.TASK_ALERTS ->
                if (workbench.alertsUnread == 0L) "暂无未读提醒" else "${workbench.alertsUnread} 条未读提醒"
            // The open count is always shown and the other parts only when positive. For example,
            // open 3, urgent 0, overdue 2 gives "3 个待办 · 2 个已逾期".
            NativeStoreWorkbenchDestination.STORE_TICKETS -> buildList {
                add("${workbench.ticketsOpen} 个待办")
                if (workbench.ticketsUrgent > 0) add("${workbench.ticketsUrgent} 个紧急")
                if (workbench.ticketsOverdue > 0) add("${workbench.ticketsOverdue} 个已逾期")
            }.joinToString(" · ")
            // not_started and any unrecognised status fall through to the else text.
            NativeStoreWorkbenchDestination.RECONCILIATION -> when (workbench.reconciliationStatus) {
                "submitted" -> "已提交，等待复核"
                "locked" -> "已锁定 ${workbench.reconciliationLockedCount}/${workbench.reconciliationRecordCount} 类账本"
                "draft" -> "${workbench.reconciliationRecordCount} 类账本待提交"
                else -> "今日尚未开始对账"
            }
            // A non-blank server label wins over the state mapping. Unrecognised worker and
            // availability states map to the last, off-duty style option.
            NativeStoreWorkbenchDestination.WORKFORCE -> "${when (workbench.workforceState) { "on_duty" -> "我已在岗"; "busy" -> "我正在忙"; "break" -> "我在休息"; else -> "我未在岗" }} · ${workbench.onDutyCount} 人在岗 · ${workbench.availabilityLabel.ifBlank { when (workbench.availabilityState) { "open" -> "营业中"; "busy" -> "忙碌中"; else -> "已暂停接待" } }}"
            // With no active group buys, the awaiting and failed counts are not shown, although
            // requiresAttention still flags them.
            NativeStoreWorkbenchDestination.GROUP_BUY -> if (workbench.groupBuyActive == 0L) "暂无进行中的合买" else buildList {
                add("${workbench.groupBuyActive} 个进行中")
                if (workbench.groupBuyAwaitingSettlement > 0) add("${workbench.groupBuyAwaitingSettlement} 个待结算")
                if (workbench.groupBuyFailed > 0) add("${workbench.groupBuyFailed} 个异常")
            }.joinToString(" · ")
            else -> error("非今日摘要入口：$destination")
        }

    fun requiresAttention(workbench: NativeOwnerWorkbench, destination: NativeStoreWorkbenchDestination): Boolean =
        when (destination) {
            NativeStoreWorkbenchDestination.ACQUISITION -> false
            NativeStoreWorkbenchDestination.TASK_ALERTS -> workbench.alertsUnread > 0
            NativeStoreWorkbenchDestination.STORE_TICKETS -> workbench.ticketsOpen > 0 || workbench.ticketsUrgent > 0 || workbench.ticketsOverdue > 0
            // Every status other than submitted and locked needs attention, including the
            // not_started default.
            NativeStoreWorkbenchDestination.RECONCILIATION -> workbench.reconciliationStatus !in setOf("submitted", "locked")
            NativeStoreWorkbenchDestination.WORKFORCE -> false
            NativeStoreWorkbenchDestination.GROUP_BUY -> workbench.groupBuyActive > 0 || workbench.groupBuyAwaitingSettlement > 0 || workbench.groupBuyFailed > 0
            else -> error("非今日状态入口：$destination")
        }

    /**
     * Shared by the workbench, single-record and history parsers. It rejects non-objects, a store
     * id <= 0, a negative version, a non-canonical date and any checklist whose key set is not
     * exactly checklistKeys.
     */
    private fun parseDailyRecord(value: Any?): NativeOwnerDailyRecord {
        val data = value as? JSONObject ?: invalid("巡店记录响应格式错误")
        val storeId = data.opt("storeId").toWorkbenchLong()
        val date = data.optString("date")
        val version = data.opt("version").toWorkbenchLong()
        val checklist = data.optJSONObject("checklist") ?: invalid("巡店记录缺少清单")
        // The parse-then-format round trip rejects unparseable and non-canonical strings, and
        // runCatching turns a parse exception into false.
        val validDate = runCatching { LocalDate.parse(date).toString() == date }.getOrDefault(false)
        if (storeId <= 0 || !validDate || version < 0 || checklist.keys().asSequence().toSet() != checklistKeys.toSet()) {
            invalid("巡店记录缺少门店、日期、版本或固定清单键")
        }
        // Only real JSON booleans pass. org.json's getBoolean would otherwise accept strings such
        // as "true".
        val values = checklistKeys.associateWith { if (checklist.opt(it) is Boolean) checklist.getBoolean(it) else invalid("巡店记录清单值必须为布尔值") }
        // exists defaults to false. note and updatedAt use string(), so JSON null or a missing key
        // becomes "" rather than "null".
        return NativeOwnerDailyRecord(data.optBoolean("exists", false), storeId, date, version, values, data.string("note"), data.string("updatedAt"))
    }

    private fun JSONObject.requiredObject(key: String): JSONObject =
        optJSONObject(key) ?: invalid("店主工作台缺少 $key")

    /**
     * A Number is truncated by toLong, so 2.9 becomes 2, and a numeric String is parsed. Null,
     * JSONObject.NULL, booleans and unparseable text all become 0.
     */
    private fun Any?.toWorkbenchLong(): Long =
        when (this) {
            is Number -> toLong()
            is String -> toLongOrNull() ?: 0L
            else -> 0L
        }

    /**
     * opt returns null for a missing key and JSONObject.NULL is filtered out. Other values are
     * stringified, so the number 5 becomes "5".
     */
    private fun JSONObject.string(key: String): String = opt(key)?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()

    /**
     * The Nothing return type lets this sit on the right of ?: and in if-branches. It uses one
     * error code for every message, history included.
     */
    private fun invalid(message: String): Nothing =
        throw NativeApiException(
            NativeErrorState(kind = NativeErrorKind.DECODE, code = "INVALID_OWNER_WORKBENCH", message = message),
        )
}
