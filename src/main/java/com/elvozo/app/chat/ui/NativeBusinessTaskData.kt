/*
 * Validates ticket JSON from the server into NativeBusinessTask, NativeTaskProof,
 * NativeTaskResolution and NativeTaskAlerts, and builds the JSON bodies for ticket commands. Each
 * check uses require, so an unknown status or kind, a non-positive id, or a row belonging to
 * another ticket throws IllegalArgumentException instead of yielding a partial object. detail
 * unwraps an optional "ticket" envelope and calls task, which passes its own ticket id into proof
 * and resolution so that every nested row is checked against it. command stamps the task version
 * and an operation id, and confirmation and create build on the same rules.
 */
package com.elvozo.app.chat.ui

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/** Validates server ticket objects and builds the bodies sent for ticket commands. */
internal object NativeBusinessTaskData {
    /**
     * Keys are the only ticket kinds that task and create accept; the linked map keeps this
     * declaration order when iterated.
     */
    val kinds = linkedMapOf(
        "ticket_request" to "出票请求", "payment_check" to "收款核对",
        "progress_check" to "进度核对", "amendment" to "更改请求",
        "cancellation" to "取消请求", "consultation" to "咨询",
        "general" to "其他人工事项",
    )
    /**
     * Keys are the only statuses task accepts; any other status string fails parsing.
     */
    val statuses = linkedMapOf(
        "pending_acceptance" to "待接待", "urgent" to "紧急待接待",
        "duplicate_review" to "重复请求待核实", "assigned" to "已接手",
        "in_progress" to "处理中", "awaiting_proof" to "待补凭证",
        "awaiting_customer_confirmation" to "待本人核对",
        "needs_customer_confirmation" to "待补充说明", "completed" to "已完成",
        "cancelled" to "已取消", "rejected" to "已拒绝", "ignored" to "已忽略",
        "refunded" to "退款说明", "closed" to "已关闭",
    )
    /**
     * Zero or negative ids are rejected, so an id of 0 throws instead of being returned.
     */
    private fun id(raw: JSONObject, key: String) =
        NativePrivatePanelData.number(raw, key).also { require(it > 0) }
    /**
     * A missing key or an explicit JSON null gives null; a present value must still be positive.
     */
    private fun optionalId(raw: JSONObject, key: String) =
        if (!raw.has(key) || raw.isNull(key)) null else id(raw, key)
    private fun optionalMs(raw: JSONObject, key: String) =
        if (!raw.has(key) || raw.isNull(key)) null else NativePrivatePanelData.number(raw, key)
    /**
     * Falls back to empty when optionalText returns null.
     */
    private fun text(raw: JSONObject, key: String, empty: String = "") =
        NativePrivatePanelData.optionalText(raw, key) ?: empty

    fun task(
        raw: JSONObject,
        proofRows: List<JSONObject> = emptyList(),
        resolutionRows: List<JSONObject> = emptyList(),
        sources: List<JSONObject> = emptyList(),
        events: List<JSONObject> = emptyList(),
    ): NativeBusinessTask {
        val ticketId = id(raw, "id"); val version = NativePrivatePanelData.number(raw, "version").also { require(it > 0) }
        val status = NativePrivatePanelData.text(raw, "status").also { require(it in statuses) }
        // Reads the camelCase key first, then the snake_case key, then "general"; for example, an
        // object with only ticket_kind "amendment" gives "amendment".
        val kind = text(raw, "ticketKind", text(raw, "ticket_kind", "general")).also { require(it in kinds) }
        val confirmationKind = text(raw, "confirmationKind", "none").also {
            require(it in setOf("none", "ticket_evidence", "support_resolution", "staff_attestation"))
        }
        val currentProof = optionalId(raw, "currentProofId")
        // A ticket may point at a current proof or a current resolution, but never at both.
        val currentResolution = optionalId(raw, "currentResolutionId"); require(currentProof == null || currentResolution == null)
        // Rows passed in by the caller take precedence; only when that list is empty are the
        // ticket's own embedded arrays used. Every row must carry this ticketId.
        val embeddedProofs = proofRows.ifEmpty { NativePrivatePanelData.objectsOrEmpty(raw, "proofs") }.map { proof(it, ticketId) }
        val embeddedResolutions = resolutionRows.ifEmpty { NativePrivatePanelData.objectsOrEmpty(raw, "resolutions") }.map { resolution(it, ticketId) }
        val currentProofRow = raw.optJSONObject("currentProof")?.let { proof(it, ticketId) }
        val currentResolutionRow = raw.optJSONObject("currentResolution")?.let { resolution(it, ticketId) }
        // An empty reminder object is treated the same as no reminder.
        val reminder = raw.optJSONObject("reminder")?.takeIf { it.length() > 0 }?.let {
            NativeTaskReminder(
                NativePrivatePanelData.number(it, "cycle"), NativePrivatePanelData.text(it, "phase"),
                optionalMs(it, "firstAtMs"), optionalMs(it, "escalationAtMs"),
                NativePrivatePanelData.text(it, "stage"), NativePrivatePanelData.flag(it, "overdue"),
            )
        }
        // Current rows are appended after the embedded rows, and distinctBy keeps the first row
        // for each id, so an embedded row wins over a current row with the same id.
        return NativeBusinessTask(
            ticketId, version, optionalId(raw, "storeId"), optionalId(raw, "conversationId"),
            optionalId(raw, "sourceMessageId"), text(raw, "summary", "人工事项"), status, kind,
            optionalId(raw, "assignedTo"), confirmationKind,
            NativePrivatePanelData.number(raw, "confirmationRevision"), currentProof, currentResolution,
            NativeTaskCapabilities.parse(raw.optJSONObject("capabilities")), reminder,
            (embeddedProofs + listOfNotNull(currentProofRow)).distinctBy { it.id },
            (embeddedResolutions + listOfNotNull(currentResolutionRow)).distinctBy { it.id },
            raw.optJSONObject("handoff"), sources, events,
            NativePrivatePanelData.optionalText(raw, "deadlineAt"), optionalMs(raw, "deadlineAtMs"),
        )
    }

    fun detail(raw: JSONObject): NativeBusinessTask {
        // Accepts both a wrapped detail object and a bare ticket; proofs and resolutions are read
        // from the outer object, while sources and events are read from the ticket.
        val ticket = raw.optJSONObject("ticket") ?: raw
        return task(
            ticket, NativePrivatePanelData.objectsOrEmpty(raw, "proofs"),
            NativePrivatePanelData.objectsOrEmpty(raw, "resolutions"),
            NativePrivatePanelData.objectsOrEmpty(ticket, "sources"),
            NativePrivatePanelData.objectsOrEmpty(ticket, "events"),
        )
    }

    fun proof(raw: JSONObject, expectedTicket: Long) = raw.let {
        require(id(it, "ticketId") == expectedTicket)
        val hasImage = NativePrivatePanelData.flag(it, "hasImage")
        val imageUrl = NativePrivatePanelData.optionalText(it, "imageUrl")
        // When a proof says it has an image, its imageUrl must equal the API path built from the
        // proof's own id; any other URL is rejected.
        require(!hasImage || imageUrl == "/api/business/store-operations/ticket-proofs/${id(it, "id")}/image") { "票图地址未确认" }
        NativeTaskProof(
            id(it, "id"), expectedTicket, NativePrivatePanelData.number(it, "revision"),
            hasImage, imageUrl, text(it, "caption"), NativePrivatePanelData.flag(it, "customerConfirmed"),
            NativePrivatePanelData.optionalText(it, "createdAt"),
        )
    }

    fun resolution(raw: JSONObject, expectedTicket: Long) = raw.let {
        require(id(it, "ticketId") == expectedTicket)
        NativeTaskResolution(
            id(it, "id"), expectedTicket, NativePrivatePanelData.number(it, "revision"),
            NativePrivatePanelData.text(it, "note"), NativePrivatePanelData.flag(it, "customerConfirmed"),
        )
    }

    /**
     * Every command body carries the task version that was read and an operation id of 16 to 64
     * letters, digits, underscores or hyphens.
     */
    fun command(task: NativeBusinessTask, operationId: String) = JSONObject()
        .put("version", task.version)
        .put("operationId", operationId.also { require(it.matches(Regex("[A-Za-z0-9_-]{16,64}"))) })

    /** Confirms exactly one of the task's current proof or current resolution. */
    fun confirmation(
        task: NativeBusinessTask, operationId: String,
        proofId: Long? = null, resolutionId: Long? = null,
    ): JSONObject {
        require(task.capabilities.can("canConfirm"))
        // The xor holds only when exactly one of the two ids is non-null.
        require((proofId == null) xor (resolutionId == null)) { "请明确选择本次核对的凭证或处理结果" }
        val body = command(task, operationId).put("confirmationRevision", task.confirmationRevision)
        if (proofId != null) {
            // A proof can be confirmed only while the task expects ticket evidence, the proof is
            // the current one, and it is present among the task's proofs with an image.
            require(task.confirmationKind == "ticket_evidence" && task.currentProofId == proofId)
            require(task.proofs.firstOrNull { it.id == proofId }?.hasImage == true)
            return body.put("proofId", proofId)
        }
        // Reaching this line means resolutionId is non-null; it must be the current resolution
        // under a support_resolution confirmation.
        require(task.confirmationKind == "support_resolution" && task.currentResolutionId == resolutionId)
        require(task.resolutions.any { it.id == resolutionId })
        return body.put("resolutionId", resolutionId)
    }

    fun create(kind: String, note: String, operationId: String, sourceId: Long?): JSONObject {
        // A note must be non-blank and at most 1000 characters, and the operation id follows the
        // same pattern as in command.
        require(kind in kinds && note.isNotBlank() && note.length <= 1000 &&
            operationId.matches(Regex("[A-Za-z0-9_-]{16,64}")))
        return JSONObject().put("kind", kind).put("note", note).put("operationId", operationId).apply {
            // A null sourceId leaves sourceMessageId out; a non-positive one throws.
            sourceId?.also { require(it > 0); put("sourceMessageId", it) }
        }
    }

    /**
     * Both the envelope and every alert must name expectedStore, so alerts for another store fail
     * the whole parse.
     */
    fun alerts(raw: JSONObject, expectedStore: Long): NativeTaskAlerts {
        require(id(raw, "storeId") == expectedStore)
        val alerts = NativePrivatePanelData.objects(raw, "alerts").map {
            val stableId = id(it, "id"); val store = id(it, "storeId")
            require(store == expectedStore)
            // canAcknowledge is true only when the value is a JSON boolean true; the string "true"
            // gives false.
            NativeTaskAlert(
                stableId, store, id(it, "ticketId"), NativePrivatePanelData.text(it, "stage"),
                NativePrivatePanelData.number(it, "createdAtMs"), optionalMs(it, "ackAtMs"),
                NativePrivatePanelData.text(it, "deliveryState"),
                it.optJSONObject("capabilities")?.opt("canAcknowledge") == true,
            )
        }
        return NativeTaskAlerts(
            expectedStore, NativePrivatePanelData.number(raw, "unreadCount"), optionalId(raw, "nextCursor"),
            NativePrivatePanelData.number(raw, "serverNowMs"), alerts,
        )
    }
    /**
     * A null time gives the fallback text; otherwise the instant is shown in the device's time
     * zone.
     */
    fun epoch(ms: Long?) = ms?.let {
        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDateTime()
            .format(DateTimeFormatter.ofPattern("M月d日 HH:mm"))
    } ?: "时间未定"
    /**
     * Takes an ISO local date-time without a zone, reads it as Asia/Shanghai time, and outputs it
     * with the +08:00 offset appended.
     */
    fun reminderWire(local: String) = LocalDateTime.parse(local).atZone(ZoneId.of("Asia/Shanghai"))
        .toOffsetDateTime().toString()
}
