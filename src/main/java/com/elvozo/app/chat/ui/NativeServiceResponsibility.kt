/*
 * Holds one service responsibility record with its source, service, store, conversation and
 * status.
 */
package com.elvozo.app.chat.ui

internal data class NativeServiceResponsibility(
    val sourceKind: String,
    val sourceStoreId: Long?,
    val kind: String,
    val serviceName: String,
    val userName: String?,
    val storeId: Long?,
    val conversationId: Long?,
    val status: String,
    val responderId: Long?,
    val issue: String?
) {
    /**
     * A ready record with no conversationId still cannot be contacted.
     */
    val canContact: Boolean get() = status == "ready" && conversationId != null
}
