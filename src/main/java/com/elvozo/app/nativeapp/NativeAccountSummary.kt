/*
 * Immutable snapshot of account identity, score and point counters, coin balance, ledger entries
 * and a coin notice.
 */
package com.elvozo.app.nativeapp

data class NativeAccountSummary(
    val displayName: String,
    val username: String,
    val phone: String,
    val role: String,
    val complianceScore: Int,
    val violationCount: Int,
    val growthPoints: Int,
    val coins: Int,
    val permissionCount: Int,
    val ledger: List<NativeAccountLedgerEntry>,
    val coinNotice: String
)
