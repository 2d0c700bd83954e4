/*
 * Holds one task row of a store conversation and derives display values from it. Receive
 * permission comes from the capabilities object, the owner text compares the assignee with the
 * caller's user id, and the status text comes from a fixed lookup with a fallback.
 */
package com.elvozo.app.chat.data

import com.elvozo.app.chat.ui.NativeTaskCapabilities
import com.elvozo.app.chat.ui.NativeTicketHandoff

/**
 * A compact task row inside a store conversation.
 */
data class StoreReceptionTicket(
    val id: Long,
    val status: String,
    val summary: String,
    val sourceMessageId: Long?,
    val assignedTo: Long?,
    val version: Long,
    val deadlineAt: String?,
    val templateKey: String?,
    val replyPreview: String?,
    val handoff: NativeTicketHandoff? = null,
    val capabilities: NativeTaskCapabilities = NativeTaskCapabilities.parse(null),
    val receptionMessageId: Long? = null,
) {
    val canReceive: Boolean get() = capabilities.can("canReceive")

    /**
     * Null is checked first, so an unassigned ticket is never labelled as the caller's; with
     * assignedTo 9 and myUserId 7 the result is "店员 9 负责".
     */
    fun ownerLabel(myUserId: Long): String = when (assignedTo) {
        null -> "尚未接手"
        myUserId -> "我负责"
        else -> "店员 $assignedTo 负责"
    }

    /**
     * A status missing from the map, including any case variant, gets the fallback label.
     */
    val statusLabel: String get() = STATUS_LABELS[status] ?: "状态待核实"

    companion object {
        private val CLOSED_STATUSES = setOf(
            "completed",
            "cancelled",
            "ignored",
            "refunded",
            "rejected",
            "closed",
        )

        /**
         * Keys must match status strings exactly.
         */
        private val STATUS_LABELS = mapOf(
            "pending_acceptance" to "待接待",
            "urgent" to "紧急待接待",
            "duplicate_review" to "重复请求待核对",
            "assigned" to "已接手",
            "in_progress" to "处理中",
            "awaiting_proof" to "待发送凭证",
            "awaiting_customer_confirmation" to "待客户核对",
            "needs_customer_confirmation" to "待补充确认",
            "completed" to "已完成",
            "cancelled" to "已取消",
            "ignored" to "已忽略",
            "refunded" to "已退款",
            "rejected" to "已拒绝",
            "closed" to "已关闭",
        )
    }
}
