/*
 * Immutable record of one insight revision: action, optional actor and optional timestamp.
 */
package com.elvozo.app.chat.ui

internal data class NativeInsightVersion(
    val revision: Long,
    val action: String,
    val actorId: Long?,
    val createdAt: String?,
)
