/*
 * Immutable state of one check-in card, including its checked-in count.
 */
package com.elvozo.app.chat.ui

internal data class NativeGroupCheckinCard(
    val id: Long,
    val title: String,
    val status: String,
    val checkedInCount: Int,
    val signed: Boolean,
)
