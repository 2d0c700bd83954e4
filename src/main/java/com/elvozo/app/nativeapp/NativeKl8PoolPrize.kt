/*
 * Groups one hit count's bet, winning, fixed-prize, floating and investment figures, and
 * floatingLimit defaults to zero.
 */
package com.elvozo.app.nativeapp

data class NativeKl8PoolPrize(val hits: Int, val betCount: Long, val winningBets: Long, val fixedPrize: Double, val floatingBets: Long, val investment: Double, val floatingLimit: Int = 0)
