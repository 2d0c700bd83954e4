/*
 * One ticket photo an organizer posted to a group buy: its caption, the ticket batch it belongs to
 * (0 for none), when it was posted and where the image is served.
 */
package com.elvozo.app.nativeapp

data class NativeGroupBuyTicketProof(
    val id: Long,
    val caption: String,
    val batchId: Long,
    val createdAt: String,
    val imageUrl: String,
)
