package com.elvozo.app.chat.data

/**
 * Immutable reception state for one store conversation.
 */
data class StoreReceptionSnapshot(
    val conversationId: Long,
    val pendingCount: Int,
    val tickets: List<StoreReceptionTicket>,
    val storeId: Long? = null,
    val canCreateTask: Boolean = false,
    val canViewAlerts: Boolean = false,
)
