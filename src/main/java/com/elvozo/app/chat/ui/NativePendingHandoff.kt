/*
 * Pairs a ticket's id, optional assignee and status with handoff details.
 */
package com.elvozo.app.chat.ui

data class NativePendingHandoff(
    val ticketId: Long,
    val assignedTo: Long?,
    val status: String,
    val handoff: NativeTicketHandoff,
)
