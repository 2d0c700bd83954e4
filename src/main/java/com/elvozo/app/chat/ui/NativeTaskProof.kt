/*
 * Describes one proof record for a ticket revision, with an optional image link, a caption and a
 * customer confirmation flag.
 */
package com.elvozo.app.chat.ui

internal data class NativeTaskProof(
    val id: Long,
    val ticketId: Long,
    val revision: Long,
    val hasImage: Boolean,
    val imageUrl: String?,
    val caption: String,
    val customerConfirmed: Boolean,
    val createdAt: String?,
)
