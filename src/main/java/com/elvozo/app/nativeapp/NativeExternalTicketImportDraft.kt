/*
 * Holds one external ticket's import values as a read-only record, in which only customerId,
 * channelId and imageData may be null.
 */
package com.elvozo.app.nativeapp

/**
 * As a data class, its equality, hashCode and copy all cover every field.
 */
internal data class NativeExternalTicketImportDraft(
    val storeId: Long,
    val customerId: Long?,
    val channelId: Long?,
    val sourceType: String,
    val lottery: String,
    val issue: String,
    val playName: String,
    val multiple: Int,
    val normalizedNumbers: String,
    val content: String,
    val imageData: String?
)
