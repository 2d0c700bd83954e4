/*
 * One store ticket record, where version is a required field and kind, deadline and channel
 * default when omitted.
 */
package com.elvozo.app.nativeapp

data class NativeStoreTicket(
    val id: Long,
    val ticketNumber: String,
    val customerName: String,
    val status: String,
    val priority: String,
    val summary: String,
    val assigneeName: String,
    val canClaim: Boolean,
    val version: Int,
    val ticketKind: String = "general",
    val deadlineAt: String = "",
    val channelId: Long? = null,
)
