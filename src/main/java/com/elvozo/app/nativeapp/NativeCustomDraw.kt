/*
 * Represents one draw: period, date, numbers grouped by zone, and a source-kind string.
 */
package com.elvozo.app.nativeapp

data class NativeCustomDraw(
    val period: String,
    val date: String,
    val zones: List<List<Int>>,
    val sourceKind: String
)
