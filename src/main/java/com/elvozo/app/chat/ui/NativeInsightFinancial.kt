/*
 * Immutable financial insight values: availability flag plus optional order count, amount and
 * range.
 */
package com.elvozo.app.chat.ui

internal data class NativeInsightFinancial(
    val available: Boolean,
    val orderCount: Long?,
    val amount: String?,
    val from: String?,
    val to: String?,
)
