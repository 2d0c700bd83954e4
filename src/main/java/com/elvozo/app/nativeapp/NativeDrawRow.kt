/*
 * Holds one past draw: period, date, values and optional numbers keyed by zone.
 */
package com.elvozo.app.nativeapp

data class NativeDrawRow(
    val period: String,
    val date: String,
    val values: List<String>,
    val zones: Map<String, List<String>> = emptyMap()
)
