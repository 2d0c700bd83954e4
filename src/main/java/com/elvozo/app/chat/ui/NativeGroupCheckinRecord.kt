/*
 * One user's check-in entry, with the time kept as a plain string.
 */
package com.elvozo.app.chat.ui

internal data class NativeGroupCheckinRecord(
    val userId: Long,
    val displayName: String,
    val checkedInAt: String
)
