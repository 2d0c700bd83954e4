/*
 * A module-internal record that pairs a selected hit count with its probability and prize figures.
 */
package com.elvozo.app.nativeapp

internal data class NativeKl8PrizeOutcome(val selectedHits: Int, val probability: Double, val winningBets: Long, val fixedPrize: Double, val floatingBets: Long, val floatingLimit: Int)
