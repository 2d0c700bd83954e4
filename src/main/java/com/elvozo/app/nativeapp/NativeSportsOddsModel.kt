/*
 * Scores sports matches from their decimal odds. analyze picks one market by sport and factor,
 * then turns its odds into normalised probabilities and an evenness measure. ordered sorts matches
 * by a score taken from that analysis.
 */
package com.elvozo.app.nativeapp

import kotlin.math.abs
import kotlin.math.ln

internal object NativeSportsOddsModel {
    data class Outcome(val label:String, val odd:Double, val probability:Double)
    data class Analysis(val market:String, val outcomes:List<Outcome>, val dispersion:Double) {
        val leading get() = outcomes.maxBy { it.probability }
        val margin get() = outcomes.map { it.probability }.sortedDescending().let { it[0] - it[1] }
    }

    fun analyze(match:NativeJingcaiMatch, factor:String):Analysis? {
        val market=when {
            match.sport=="football" && factor=="handicap" -> "rqspf"
            match.sport=="football" -> "spf"
            factor=="handicap" -> "rfsf"
            else -> "sf"
        }
        // Football markets need exactly three options and others need two. Any other count, or a
        // repeated key, makes analyze return null.
        val exact=if (match.sport=="football") 3 else 2
        val options=match.odds.filter { it.key.substringBefore(':')==market }
        if (options.size!=exact || options.map{it.key}.distinct().size!=exact) return null
        val values=options.map { it.value.toDoubleOrNull() ?: return null }
        // Odds must be finite and above 1.0, so every probability stays positive and ln is
        // defined; for example, odds 2.0 and 2.0 give probabilities 0.5 and 0.5 and an entropy of
        // 1.
        if (values.any { abs(it) > Double.MAX_VALUE || it <= 1.0 || it.isNaN() }) return null
        // Implied probabilities normalised so they sum to 1 (bookmaker margin removed).
        val probabilities=values.map { 1.0/it/values.sumOf { odd->1.0/odd } }
        // Shannon entropy scaled by its maximum, so 1.0 means a fully even market.
        val entropy=-probabilities.sumOf { it*ln(it) }/ln(exact.toDouble())
        return Analysis(market, options.mapIndexed { i,odd->Outcome(odd.label, values[i], probabilities[i]) }, entropy.coerceIn(0.0,1.0))
    }

    /**
     * A match with a non-blank score, or with no valid analysis, scores -1.0 and sinks to the end.
     * The risk factor favours clear leaders in uneven markets.
     */
    fun ordered(matches:List<NativeJingcaiMatch>, factor:String):List<NativeJingcaiMatch> =
        matches.sortedByDescending { match -> analyze(match, factor)?.takeIf { match.score.isBlank() }?.let { if (factor=="risk") it.margin*(1.0-it.dispersion) else it.leading.probability } ?: -1.0 }
}
