/*
 * Describes one horizontal band of an export: its first row and row count.
 */
package com.elvozo.app.nativeapp

data class NativeChartExportSlice(val top: Int, val height: Int)
