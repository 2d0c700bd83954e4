/*
 * Holds one backtest period's outcome: hit count, condition flag, bet counts, fixed prize,
 * investment, fixed profit and cumulative fixed profit.
 */
package com.elvozo.app.nativeapp

data class NativeKl8BacktestEntry(
    val period: String,
    val date: String,
    val selectedHits: Int,
    val conditionHit: Boolean,
    val winningBets: Long,
    val fixedPrize: Double,
    val floatingBets: Long,
    val floatingLimit: Int,
    val investment: Double,
    val fixedProfit: Double,
    val cumulativeFixedProfit: Double
)
