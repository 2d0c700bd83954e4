/*
 * Holds one parsed match whose text fields are already trimmed and whose odds come in play order,
 * as NativeJingcaiData builds them.
 */
package com.elvozo.app.nativeapp

data class NativeJingcaiMatch(
    val id: String,
    val sport: String,
    val order: String,
    val date: String,
    val matchTime: String,
    val cutoffTime: String,
    val league: String,
    val home: String,
    val away: String,
    val handicap: String,
    val score: String,
    val status: String,
    val saleStatus: String,
    val sourceName: String,
    val odds: List<NativeJingcaiOdd>,
)
