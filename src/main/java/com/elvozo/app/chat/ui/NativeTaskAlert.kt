package com.elvozo.app.chat.ui

/** A task reminder with its acknowledgement and delivery state. */
internal data class NativeTaskAlert(
    val id: Long,
    val storeId: Long,
    val ticketId: Long,
    val stage: String,
    val createdAtMs: Long,
    val ackAtMs: Long?,
    val deliveryState: String,
    val canAcknowledge: Boolean,
)
