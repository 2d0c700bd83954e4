/*
 * Holds one ticket's hit-check data: its numbers, matched numbers, hit count and prize outcome.
 */
package com.elvozo.app.nativeapp

data class NativeKl8HitDetail(val index: Int, val ticket: List<Int>, val matched: List<Int>, val hits: Int, val winning: Boolean, val floating: Boolean, val amount: Double, val level: String, val maximum: Int)
