/*
 * Holds one ticket handoff's state, and accepts allows acceptance only when the status, the
 * canAccept flag and the target user all match.
 */
package com.elvozo.app.chat.ui

data class NativeTicketHandoff(
    val status: String,
    val targetUserId: Long?,
    val fromUserId: Long?,
    val version: Long,
    val note: String,
    val handlingState: String,
    val canAccept: Boolean,
    val verificationRequired: Boolean,
) {
    /**
     * A null targetUserId never equals a userId, so it always gives false.
     */
    fun accepts(userId: Long): Boolean =
        status == "pending_confirmation" && canAccept && targetUserId == userId
}
