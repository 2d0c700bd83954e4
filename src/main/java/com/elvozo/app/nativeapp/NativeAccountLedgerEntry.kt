/*
 * Immutable ledger row: reason text, Int delta, Int balance and creation-time string.
 */
package com.elvozo.app.nativeapp

data class NativeAccountLedgerEntry(
    val reason: String,
    val delta: Int,
    val balanceAfter: Int,
    val createdAt: String,
)
