/*
 * One feature's name, enabled flag (default true) and prices by duration.
 */
package com.elvozo.app.nativeapp

internal data class NativeLotteryPricingRow(val key: String, val name: String, val enabled: Boolean, val durationPrices: Map<Int, NativeLotteryPrice>)
