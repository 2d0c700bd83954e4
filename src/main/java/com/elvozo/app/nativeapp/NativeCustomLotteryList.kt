/*
 * Pairs a list of lottery summaries with a notice string and the integer limits maxLotteries and
 * maxDraws.
 */
package com.elvozo.app.nativeapp

data class NativeCustomLotteryList(
    val lotteries: List<NativeCustomLotterySummary>,
    val notice: String,
    val maxLotteries: Int,
    val maxDraws: Int,
)
