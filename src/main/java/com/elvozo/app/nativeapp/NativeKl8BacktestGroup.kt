/*
 * Holds backtest totals for one selectedHits and conditionHit combination, with a period count.
 */
package com.elvozo.app.nativeapp

data class NativeKl8BacktestGroup(
    val selectedHits: Int,
    val conditionHit: Boolean,
    val periodCount: Int,
    val winningBets: Long,
    val fixedPrize: Double,
    val floatingBets: Long,
    val investment: Double,
    val fixedProfit: Double
)
