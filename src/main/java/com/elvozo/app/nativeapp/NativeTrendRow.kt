/*
 * Holds one trend row: its period, date, draw numbers and trend points.
 */
package com.elvozo.app.nativeapp

data class NativeTrendRow(
    val period: String,
    val date: String,
    val drawNumbers: List<Int>,
    val points: List<NativeTrendPoint>,
)
