/*
 * Holds period counts for the kline, omission and multi charts.
 */
package com.elvozo.app.nativeapp

data class NativeChartPeriods(
    val kline: Int = 100,
    val omission: Int = 50,
    val multi: Int = 50
)
