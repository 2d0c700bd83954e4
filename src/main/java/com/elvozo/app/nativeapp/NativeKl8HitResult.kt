/*
 * Holds an overall hit-check result: validity and error, draw numbers, ticket and winning tallies,
 * fixed prize, floating-prize counts, a summary of integer pairs and per-ticket details.
 */
package com.elvozo.app.nativeapp

data class NativeKl8HitResult(val valid: Boolean, val error: String = "", val playCount: Int = 0, val drawNumbers: List<Int> = emptyList(), val totalTickets: Int = 0, val winningTickets: Int = 0, val fixedPrize: Double = 0.0, val floatingTickets: Int = 0, val floatingMaximum: Int = 0, val unsupportedPlay: Boolean = false, val hitSummary: List<Pair<Int, Int>> = emptyList(), val details: List<NativeKl8HitDetail> = emptyList())
