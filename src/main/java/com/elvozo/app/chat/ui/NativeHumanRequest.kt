/*
 * Holds one human request record as immutable ids, category, status and resolution.
 */
package com.elvozo.app.chat.ui

internal data class NativeHumanRequest(
    val id: Long,
    val sourceId: Long,
    val requesterId: Long,
    val category: String,
    val status: String,
    val resolution: String,
)
