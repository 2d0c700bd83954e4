/*
 * Value holding a ticket's game, play, numeric fields, period, units and lines, plus a validity
 * flag and optional error text.
 */
package com.elvozo.app.nativeapp

internal data class NativeVideoTicket(
    val valid: Boolean,
    val game: String,
    val gameName: String,
    val play: String,
    val playName: String,
    val multiplier: Int,
    val budget: Int,
    val unitPrice: Int,
    val amount: Int,
    val period: String,
    val units: Int,
    val lines: List<String>,
    val error: String? = null,
)
