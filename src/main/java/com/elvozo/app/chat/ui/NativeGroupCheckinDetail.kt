/*
 * Immutable value for one group check-in, holding its conversation, every per-user record and two
 * boolean flags.
 */
package com.elvozo.app.chat.ui

internal data class NativeGroupCheckinDetail(
    val id: Long,
    val conversationId: Long,
    val title: String,
    val status: String,
    val createdAt: String,
    val creatorName: String,
    val records: List<NativeGroupCheckinRecord>,
    val signed: Boolean,
    val canManage: Boolean
)
