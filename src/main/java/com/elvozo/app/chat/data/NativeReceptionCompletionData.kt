/*
 * Checks a request to complete one reception ticket in a customer conversation and builds it. plan
 * compares an earlier and a fresh snapshot of the same conversation and store, and returns a Plan
 * holding the one selected ticket. A body overload turns that Plan into a JSON request that
 * carries either a saved phrase or typed text. completed then checks the server's JSON reply
 * against the same Plan and actor, and returns the saved reply message id. Every failed check
 * throws IllegalArgumentException with a message meant for display.
 */
package com.elvozo.app.chat.data

import com.elvozo.app.chat.ui.NativeChatPhrase
import org.json.JSONObject

internal object NativeReceptionCompletionData {
    /**
     * Each category sorts open tickets by who holds them compared with the acting user; label is
     * the text shown for it.
     */
    enum class Category(val label: String) { WAITING("待接待"), MINE("我处理"), COLLEAGUE("同事处理") }
    /**
     * tickets.first() throws on an empty list, but plan always builds a Plan with exactly one
     * ticket.
     */
    data class Plan(val category: Category, val tickets: List<StoreReceptionTicket>) { val first: StoreReceptionTicket get() = tickets.first() }

    /**
     * A ticket with any of these statuses is left out of every category.
     */
    private val CLOSED = setOf("completed", "cancelled", "rejected", "ignored", "closed", "refunded")

    /**
     * Example with actor 7 and open tickets assigned to null, 7 and 9: WAITING gets the first,
     * MINE the second and COLLEAGUE the third, each list sorted by id.
     */
    fun rows(snapshot: StoreReceptionSnapshot, actor: Long, category: Category): List<StoreReceptionTicket> =
        snapshot.tickets.filter { t -> t.status !in CLOSED && when (category) {
            Category.WAITING -> t.assignedTo == null
            Category.MINE -> t.assignedTo == actor
            Category.COLLEAGUE -> t.assignedTo != null && t.assignedTo != actor
        } }.sortedBy { it.id }

    fun plan(initial: StoreReceptionSnapshot, fresh: StoreReceptionSnapshot, actor: Long, category: Category, selectedId: Long? = null): Plan {
        // Both snapshots must share a positive conversation id and the same non-null store, so a
        // ticket from another conversation can't be completed.
        require(actor > 0L && initial.conversationId > 0L && initial.conversationId == fresh.conversationId && initial.storeId != null && initial.storeId == fresh.storeId) { "客户会话已变化" }
        require(category == Category.MINE) { "请先点击我接待并向顾客发送接待回复" }
        val before = rows(initial, actor, category); val current = rows(fresh, actor, category)
        // With no selection the call fails instead of picking a ticket.
        val id = requireNotNull(selectedId) { "请明确选择一项事项" }
        // The selected ticket must appear exactly once in both snapshots with an unchanged version.
        val a = before.singleOrNull { it.id == id }; val b = current.singleOrNull { it.id == id }
        // singleOrNull also returns null when an id appears twice, so duplicates fail here, as do
        // missing tickets and changed versions.
        require(a != null && b != null && a.version == b.version) { "所选事项已变化，请刷新核对" }
        val selected = listOf(b)
        // A reception reply must already exist. A null handoff passes both handoff checks.
        require(b.version > 0L && b.receptionMessageId != null && b.handoff?.status != "pending_confirmation" && b.handoff?.verificationRequired != true) { "请先完成接待与交接核对" }
        val allowed = when (category) {
            Category.WAITING -> b.canReceive
            Category.MINE -> b.assignedTo == actor
            Category.COLLEAGUE -> b.capabilities.can("canTakeOver")
        }
        require(allowed) { "当前没有处理所选事项的权限，请刷新核对" }
        return Plan(category, selected)
    }

    fun body(plan: Plan, phrase: NativeChatPhrase, learningRevision: Long, operationId: String): JSONObject {
        // learningRevision may be zero, but the phrase version must be positive.
        require(phrase.scope in setOf("personal", "store") && phrase.enabled && !phrase.requiresFactConfirmation && phrase.version > 0L && learningRevision >= 0L)
        // ticketVersion comes from the planned ticket. factsConfirmed is always sent as true.
        require(operationId.matches(Regex("[A-Za-z0-9_-]{16,64}"))); return JSONObject().put("ticketVersion", plan.first.version).put("operationId", operationId).put("phraseId", phrase.id).put("phraseVersion", phrase.version).put("learningRevision", learningRevision).put("factsConfirmed", true)
    }

    fun body(plan: Plan, customText: String, operationId: String): JSONObject {
        // The text is trimmed before the checks, so whitespace-only input fails, and the
        // 2000-character limit applies to the trimmed text that is sent.
        val text = customText.trim(); require(text.isNotEmpty() && text.length <= 2000 && operationId.matches(Regex("[A-Za-z0-9_-]{16,64}")))
        return JSONObject().put("ticketVersion", plan.first.version).put("operationId", operationId).put("text", text).put("factsConfirmed", true)
    }

    fun completed(result: JSONObject, plan: Plan, actor: Long): Long {
        require(result.optLong("ticketId") == plan.first.id) { "办结事项编号不一致" }
        // optLong reads a missing field as 0, so a reply id that is missing or not positive
        // throws.
        val replyId = result.optLong("replyMessageId").takeIf { it > 0L } ?: throw IllegalArgumentException("回复尚未保存，不能确认办结")
        val listed = result.optJSONArray("completedTicketIds") ?: throw IllegalArgumentException("办结清单缺失")
        // The ids must match the planned tickets in count and order; with one planned ticket the
        // array must be exactly [that id].
        require(listed.length() == plan.tickets.size && plan.tickets.indices.all { listed.optLong(it) == plan.tickets[it].id }) { "办结清单与本次事项不一致" }
        val ticket = result.optJSONObject("ticket") ?: throw IllegalArgumentException("办结结果缺少事项")
        // The returned ticket must show the same id, completed status, staff_attestation
        // confirmation and the acting user as assignee.
        require(ticket.optLong("id") == plan.first.id && ticket.optString("status") == "completed" && ticket.optString("confirmationKind") == "staff_attestation" && ticket.optLong("assignedTo") == actor) { "事项未由当前处理人办结" }
        return replyId
    }
}
