/*
 * Holds one decoded draw row: its period, date label, number set and simulation flag.
 */
package com.elvozo.app.nativeapp

data class NativeKl8PartitionRow(val period: String, val date: String, val values: Set<Int>, val simulation: Boolean)
