/*
 * Immutable snapshot of one staff record revision, with an optional attachment URL.
 */
package com.elvozo.app.chat.ui

data class NativeStaffRecordVersion(
    val revision: Long,
    val content: String,
    val type: String,
    val hash: String,
    val createdAt: String,
    val attachmentUrl: String?,
)
