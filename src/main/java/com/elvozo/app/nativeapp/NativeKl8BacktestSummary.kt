/*
 * Holds overall backtest totals and labelled prize pairs; groups and periodEntries default to
 * empty lists, so callers may omit both breakdowns.
 */
package com.elvozo.app.nativeapp

data class NativeKl8BacktestSummary(
    val periodCount: Int,
    val winningBets: Long,
    val fixedPrize: Double,
    val floatingBets: Long,
    val investment: Double,
    val entries: List<Pair<String, NativeKl8PoolPrize>>,
    val groups: List<NativeKl8BacktestGroup> = emptyList(),
    val periodEntries: List<NativeKl8BacktestEntry> = emptyList()
)
