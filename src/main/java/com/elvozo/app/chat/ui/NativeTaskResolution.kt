/*
 * Records one resolution note for a ticket revision and whether the customer confirmed it.
 */
package com.elvozo.app.chat.ui

internal data class NativeTaskResolution(
    val id: Long,
    val ticketId: Long,
    val revision: Long,
    val note: String,
    val customerConfirmed: Boolean,
)
