/*
 * Turns server JSON about staff work records into typed policy, page and detail values, and builds
 * the request body for changing the recall window. Every parser checks its input with require, so
 * an unexpected payload throws instead of returning partial data. Policy and detail payloads must
 * name the store, and the message for details, that the caller asked for. Page and detail reads
 * also need the canReviewRecords capability. The private helpers require every id to be positive
 * and every timestamp to parse as an offset date-time.
 */
package com.elvozo.app.chat.ui

import java.time.OffsetDateTime
import org.json.JSONObject

internal object NativeStaffRecordData {
    /**
     * Category codes mapped to their display labels; linkedMapOf keeps this insertion order when
     * the map is iterated.
     */
    val categories = linkedMapOf("payment_claim" to "收款文字声明", "red_packet_claim" to "红包文字声明", "refund_claim" to "退款文字声明", "ticket_request" to "出票请求", "proof_reference" to "凭证来源", "confirmation_reference" to "明确核对来源", "complaint_reference" to "投诉来源", "abuse_candidate" to "待复核的沟通风险")

    fun policy(raw: JSONObject, expectedStore: Long): NativeStaffRecordPolicy {
        val storeId = NativePrivatePanelData.number(raw, "storeId")
        // A caller passing an expectedStore of 0 or less can never pass this check.
        require(storeId == expectedStore && storeId > 0)
        val window = NativePrivatePanelData.number(raw, "staffRecallSeconds")
        // The range is inclusive, so 600 passes and 601 throws.
        require(window in 0..600)
        // Both checks need real JSON booleans: a missing key or the string "false" gives something
        // other than false, and the check fails.
        require(raw.opt("staffLocalHideAllowed") == false && raw.opt("preserveOriginals") == true) { "工作记录保护配置不可用" }
        // The key must be present and hold JSON null; an absent key fails even though
        // optJSONObject-style reads would treat it as empty.
        require(raw.has("retentionDays") && raw.isNull("retentionDays")) { "工作记录保留方式不可用" }
        val mode = NativePrivatePanelData.text(raw, "retentionMode")
        val range = NativePrivatePanelData.number(raw, "queryRangeDays")
        // Only one retention setup is accepted: this exact mode with a 90-day query range.
        require(mode == "preserve_no_automatic_expiry" && range == 90L) { "工作记录保留方式不可用" }
        // When capabilities is absent, both permission flags below come out false.
        val capabilities = raw.optJSONObject("capabilities")
        return NativeStaffRecordPolicy(
            storeId = storeId,
            version = NativePrivatePanelData.number(raw, "version"),
            staffRecallSeconds = window.toInt(),
            retentionDays = null,
            retentionMode = mode,
            queryRangeDays = range,
            protectedCategories = NativePrivatePanelData.strings(raw, "protectedCategories"),
            canManagePolicy = capabilities?.opt("canManagePolicy") == true,
            canReviewRecords = capabilities?.opt("canReviewRecords") == true,
        )
    }
    /**
     * The stored policy version is sent back together with the caller's operation id.
     */
    fun policyUpdate(value: NativeStaffRecordPolicy, operation: String, seconds: Int): JSONObject {
        require(value.canManagePolicy) { "当前无权设置撤回时限" }
        require(seconds in 0..600 && operation.isNotBlank())
        return JSONObject().put("version", value.version).put("operationId", operation).put("staffRecallSeconds", seconds)
    }
    fun page(raw: JSONObject): NativeStaffRecordPage {
        require(raw.optJSONObject("capabilities")?.opt("canReviewRecords") == true) { "当前无权审查工作记录" }
        val rows = NativePrivatePanelData.objects(raw, "items").map { item ->
            NativeStaffRecordRow(id(item, "messageId"), id(item, "conversationId"), id(item, "senderUserId"),
                NativePrivatePanelData.number(item, "version"), time(item, "createdAt"),
                NativePrivatePanelData.text(item, "originalCoverage"), NativePrivatePanelData.text(item, "summary"),
                NativePrivatePanelData.strings(item, "categories"), NativePrivatePanelData.flag(item, "recalled"))
        }
        // Duplicate message ids reject the whole page rather than being merged.
        require(rows.map { it.messageId }.distinct().size == rows.size)
        // nextBeforeId becomes null when the key is missing or holds JSON null.
        return NativeStaffRecordPage(rows, nullableId(raw, "nextBeforeId"), NativePrivatePanelData.flag(raw, "hasMore"), true)
    }
    fun detail(raw: JSONObject, expectedStore: Long, expectedMessage: Long): NativeStaffRecordDetail {
        val storeId = id(raw, "storeId"); val messageId = id(raw, "messageId")
        require(storeId == expectedStore && messageId == expectedMessage) { "工作存证所属对象不一致" }
        require(raw.optJSONObject("capabilities")?.opt("canReviewRecords") == true) { "当前无权读取存证原文" }
        val versions = NativePrivatePanelData.objects(raw, "versions").map { item ->
            val revision = NativePrivatePanelData.number(item, "revision")
            val available = NativePrivatePanelData.flag(item, "attachmentAvailable")
            val attachment = NativePrivatePanelData.optionalText(item, "attachmentUrl")
            // For store 5, message 9 and revision 2, the only accepted path is
            // "/api/business/stores/5/staff-records/9/versions/2/attachment". When
            // attachmentAvailable is false, any URL is accepted but is then dropped.
            require(!available || attachment == "/api/business/stores/$storeId/staff-records/$messageId/versions/$revision/attachment") { "存证附件路径不可用" }
            NativeStaffRecordVersion(revision, NativePrivatePanelData.text(item, "content"), NativePrivatePanelData.text(item, "type"),
                NativePrivatePanelData.text(item, "contentSha256"), time(item, "createdAt"), if (available) attachment else null)
        }
        return NativeStaffRecordDetail(messageId, storeId, id(raw, "conversationId"), id(raw, "senderUserId"),
            NativePrivatePanelData.number(raw, "version"), time(raw, "createdAt"), NativePrivatePanelData.text(raw, "originalCoverage"),
            versions, NativePrivatePanelData.objects(raw, "actions"))
    }
    private fun id(raw: JSONObject, key: String): Long { val value = NativePrivatePanelData.number(raw, key); require(value > 0); return value }
    /**
     * The parse only validates the value; on failure it throws DateTimeParseException, and the
     * original string is returned unchanged.
     */
    private fun time(raw: JSONObject, key: String): String { val value = NativePrivatePanelData.text(raw, key); OffsetDateTime.parse(value); return value }
    private fun nullableId(raw: JSONObject, key: String): Long? = if (raw.has(key) && !raw.isNull(key)) id(raw, key) else null
}
