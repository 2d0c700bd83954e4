/*
 * Confirms that a chosen ticket can still be received. It looks the id up in an earlier and a
 * fresh snapshot of the same conversation and store, and returns the fresh ticket only when both
 * copies agree.
 */
package com.elvozo.app.chat.data

internal object NativeReceptionOpenData {
    fun selected(
        initial: StoreReceptionSnapshot,
        fresh: StoreReceptionSnapshot,
        actor: Long,
        ticketId: Long,
    ): StoreReceptionTicket {
        require(
            actor > 0L && ticketId > 0L && initial.conversationId > 0L &&
                initial.conversationId == fresh.conversationId && initial.storeId != null &&
                initial.storeId == fresh.storeId
        ) { "客户会话已变化" }
        val before = initial.tickets.singleOrNull { it.id == ticketId }
        val now = fresh.tickets.singleOrNull { it.id == ticketId }
        // Both copies need the same positive version and no reception message. The fresh copy must
        // be open, unassigned or the actor's, and not awaiting handoff confirmation.
        require(
            before != null && now != null && before.canReceive &&
                before.receptionMessageId == null && before.version > 0L &&
                before.version == now.version && now.status !in CLOSED &&
                now.receptionMessageId == null && now.canReceive &&
                (now.assignedTo == null || now.assignedTo == actor) &&
                now.handoff?.status != "pending_confirmation"
        ) { "接待事项已变化，请刷新核对" }
        return now
    }

    private val CLOSED = setOf(
        "completed", "cancelled", "rejected", "ignored", "closed", "refunded",
    )
}
