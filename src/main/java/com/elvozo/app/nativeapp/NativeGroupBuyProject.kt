/*
 * Holds one project record as immutable values, pairing bet inputs with budget and actual amounts
 * and a detected result and prize.
 */
package com.elvozo.app.nativeapp

/**
 * Equality, hashCode and copy use all seventeen properties, so records sharing an id but differing
 * in status compare unequal.
 */
data class NativeGroupBuyProject(
    val id: Long,
    val lottery: String,
    val lotteryName: String,
    val issue: String,
    val playName: String,
    val betType: String,
    val numberContent: String,
    val betCount: Int,
    val multiple: Int,
    val budgetAmount: Double,
    val actualAmount: Double,
    val ticketCount: Int,
    val selectionRules: String,
    val detectedResult: String,
    val detectedPrizeAmount: Double,
    val resultStatus: String,
    val status: String,
)
