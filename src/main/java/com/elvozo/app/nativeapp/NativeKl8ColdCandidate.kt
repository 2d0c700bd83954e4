/*
 * Pairs one number's history and recent counts and rates with a rebound score.
 */
package com.elvozo.app.nativeapp

data class NativeKl8ColdCandidate(
    val number: Int,
    val historyCount: Int,
    val recentCount: Int,
    val historyRate: Double,
    val recentRate: Double,
    val individualReboundScore: Double,
)
