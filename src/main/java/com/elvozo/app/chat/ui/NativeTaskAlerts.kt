/*
 * Bundles a list of alerts with store id, unread count, cursor and server time.
 */
package com.elvozo.app.chat.ui

internal data class NativeTaskAlerts(
    val storeId: Long,
    val unreadCount: Long,
    val nextCursor: Long?,
    val serverNowMs: Long,
    val alerts: List<NativeTaskAlert>,
)
