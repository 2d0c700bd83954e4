/*
 * Holds a chart search mode key, raw input text and cutoff row.
 */
package com.elvozo.app.nativeapp

data class NativeChartSearchQuery(val mode: String, val input: String, val cutoff: Int)
