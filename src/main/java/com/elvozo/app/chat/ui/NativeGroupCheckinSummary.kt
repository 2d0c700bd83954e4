/*
 * Mirrors the detail value but carries a check-in count instead of the record list.
 */
package com.elvozo.app.chat.ui

internal data class NativeGroupCheckinSummary(
    val id: Long,
    val title: String,
    val status: String,
    val createdAt: String,
    val creatorName: String,
    val checkedInCount: Int,
    val signed: Boolean,
    val canManage: Boolean
)
