/*
 * Checks a request to hand one reception ticket over to another staff member, then checks the
 * server's answer to it. select compares the snapshot taken when the user began with a freshly
 * loaded one. It only lets the handoff go ahead if the conversation, store, ticket version and
 * assignment are unchanged. body builds the request JSON from the accepted Selection, and
 * confirmed checks that the response names the same ticket and target. Calls go select, then body,
 * then confirmed, with the same Selection and actor. Every failed check throws
 * IllegalArgumentException carrying a message for the user.
 */
package com.elvozo.app.chat.data

import com.elvozo.app.chat.ui.NativeServiceData
import com.elvozo.app.chat.ui.NativeWorkforce
import org.json.JSONObject

internal object NativeReceptionTransferData {

    /**
     * Holds the fresh copy of the ticket, so the version that body sends is the latest one seen.
     */
    data class Selection(
        val ticket: StoreReceptionTicket,
        val targetUserId: Long,
        val handlingState: String,
        val note: String,
    )

    fun select(
        initial: StoreReceptionSnapshot,
        fresh: StoreReceptionSnapshot,
        workforce: NativeWorkforce,
        actor: Long,
        ticketId: Long,
        targetUserId: Long,
        handlingState: String,
        note: String,
    ): Selection {
        /**
         * Both snapshots must name the same positive conversation and the same store. The
         * workforce must belong to that store. A storeId that is null on both sides still fails.
         */
        require(
            actor > 0 &&
                initial.conversationId > 0 &&
                initial.conversationId == fresh.conversationId &&
                initial.storeId != null &&
                initial.storeId == fresh.storeId &&
                workforce.storeId == fresh.storeId,
        ) { "转接会话或门店已变化，请刷新" }
        /**
         * singleOrNull gives null when the id is absent or appears twice, and either case fails
         * the next check.
         */
        val before = initial.tickets.singleOrNull { it.id == ticketId }
        val after = fresh.tickets.singleOrNull { it.id == ticketId }
        /**
         * Equal versions mean the ticket did not change between the two loads, so version 3
         * against version 4 is rejected even if every other field matches. The actor must still
         * hold the ticket, and no handoff may be awaiting confirmation or need verification.
         */
        require(
            before != null &&
                after != null &&
                before.version == after.version &&
                after.status !in setOf("completed", "cancelled", "rejected", "ignored", "closed", "refunded") &&
                after.assignedTo == actor &&
                after.receptionMessageId != null &&
                after.capabilities.can("canProposeHandoff") &&
                after.handoff?.status != "pending_confirmation" &&
                after.handoff?.verificationRequired != true,
        ) { "所选事项已变化或尚未由本人接待，请刷新" }
        /**
         * The target must be someone other than the actor and must be listed as available in this
         * store's workforce.
         */
        require(
            targetUserId != actor &&
                workforce.people.any { it.userId == targetUserId && it.available },
        ) { "接收人未在岗或没有接待资格，请重新选择" }
        /**
         * The note limit counts String.length, which is UTF-16 units.
         */
        require(
            handlingState in NativeServiceData.handling &&
                note.length <= 500,
        ) { "请核对真实处理进度和交接说明" }
        return Selection(after, targetUserId, handlingState, note)
    }

    fun body(selection: Selection, text: String, operationId: String): JSONObject {
        val trimmed = text.trim()
        // Text is trimmed before the check, so whitespace-only text is rejected. The operationId
        // must be 16–64 letters, digits, underscores or hyphens.
        require(trimmed.isNotEmpty() && trimmed.length <= 2000 && operationId.matches(Regex("[A-Za-z0-9_-]{16,64}"))) {
            "请填写不超过2000字的转接回复"
        }
        return NativeServiceData.handoffBody(
            selection.targetUserId,
            selection.ticket.version,
            selection.note,
            selection.handlingState,
        ).put("operationId", operationId)
            .put("text", trimmed)
    }

    /**
     * optLong returns 0 for a missing key, so an absent reply id or ticket id fails the check. The
     * actor stays assignedTo while the handoff waits for the target to confirm.
     */
    fun confirmed(response: JSONObject, selection: Selection, actor: Long): Long {
        val replyMessageId = response.optLong("replyMessageId")
        val ticket = response.optJSONObject("ticket")
            ?: throw IllegalArgumentException("转接回执缺少事项")
        val handoff = ticket.optJSONObject("handoff")
            ?: throw IllegalArgumentException("转接状态未确认")
        require(
            replyMessageId > 0 &&
                ticket.optLong("id") == selection.ticket.id &&
                ticket.optLong("assignedTo") == actor &&
                handoff.optString("status") == "pending_confirmation" &&
                handoff.optLong("targetUserId") == selection.targetUserId,
        ) { "客户回复或指定交接尚未确认" }
        return replyMessageId
    }
}
