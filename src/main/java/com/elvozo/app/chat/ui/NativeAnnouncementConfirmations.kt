/*
 * Holds an announcement's confirmation state, with members split into confirmed and unconfirmed
 * lists.
 */
package com.elvozo.app.chat.ui

internal data class NativeAnnouncementConfirmations(
    val version: Int,
    val confirmRequired: Boolean,
    val totalCount: Int,
    val confirmed: List<NativeAnnouncementMember>,
    val unconfirmed: List<NativeAnnouncementMember>
)
