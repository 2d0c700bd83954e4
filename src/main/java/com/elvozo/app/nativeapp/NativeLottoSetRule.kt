/*
 * Pairs a zone key with two integer sets, compared by value.
 */
package com.elvozo.app.nativeapp

/**
 * Equality and hashing cover all three fields, including set contents.
 */
data class NativeLottoSetRule(
    val zoneKey: String,
    val numbers: Set<Int>,
    val counts: Set<Int>
)
