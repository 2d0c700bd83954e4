/*
 * Carries one ticket batch as immutable values: its ids, a reference range, ticket count, draw
 * details, amounts, status strings and creation time.
 */
package com.elvozo.app.nativeapp

/**
 * As a data class, equality and copy() cover all twenty-one fields, so two batches are equal only
 * when every field matches.
 */
data class NativeGroupBuyTicketBatch(
    val id: Long,
    val proofId: Long,
    val batchLabel: String,
    val referenceMode: String,
    val referencePrefix: String,
    val referenceStart: String,
    val referenceEnd: String,
    val referenceText: String,
    val compressedReference: String,
    val ticketCount: Int,
    val lottery: String,
    val issue: String,
    val playName: String,
    val numberContent: String,
    val selectionRules: String,
    val multiple: Int,
    val amount: Double,
    val recognitionStatus: String,
    val verificationStatus: String,
    val detectedPrizeAmount: Double,
    val createdAt: String,
)
