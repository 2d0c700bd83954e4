/*
 * Builds the chart header model from a report: the miss streaks among the bars, an odds figure
 * derived from the hit probability, and a readable condition label. History bars are used when
 * present, and the report's bars otherwise.
 */
package com.elvozo.app.nativeapp

import kotlin.math.floor

internal object NativeChartHeaderData {
    fun fromReport(report: NativeKlineReport): NativeChartHeaderModel {
        val source = report.historyBars.ifEmpty { report.bars }
        var currentMiss = 0
        var maximumMiss = 0
        // Example: the hits H M M H M give a longest miss streak of 2.
        source.forEach { bar ->
            if (bar.isHit) {
                maximumMiss = maxOf(maximumMiss, currentMiss)
                currentMiss = 0
            } else {
                currentMiss += 1
                maximumMiss = maxOf(maximumMiss, currentMiss)
            }
        }
        // Counts the misses after the last hit: 1 for H M M H M, and every bar when there are no
        // hits.
        val pending = source.asReversed().takeWhile { !it.isHit }.size

        val probability = report.hitProbability.coerceIn(0.0, 1.0)
        // Example: a probability of 0.3 gives floor(3.33) = 3; a probability of zero gives null
        // odds.
        val odds = probability
            .takeIf { it > 0.0 }
            ?.let { floor(1.0 / it).toInt().coerceAtLeast(1) }
        return NativeChartHeaderModel(
            conditionLabel = conditionLabel(report),
            theoreticalPeriod = odds,
            currentOmission = pending,
            maximumHistory = maximumMiss,
            probability = probability,
        )
    }

    private fun conditionLabel(report: NativeKlineReport): String {
        // An explicit label wins; otherwise one is built from the game, zone, number, match mode
        // and threshold.
        if (report.conditionLabel.isNotBlank()) return report.conditionLabel
        val number = when (report.game) {
            "ssq", "dlt", "kl8" -> report.selectedNumber.toString().padStart(2, '0')
            else -> report.selectedNumber.toString()
        }
        val operator = if (report.matchMode == "fixed") "=" else "≥"
        // For these games, an "above" match with threshold 1 shows only the number.
        val omitOperator = report.matchMode == "above" && report.threshold == 1
        return when (report.game) {
            "ssq", "dlt" -> "${report.zone.name}[$number]$operator${report.threshold}"
            "pl3", "pl5", "fc3d", "kl8" -> "胆$number${if (omitOperator) "" else "$operator${report.threshold}"}"
            else -> "${report.zone.name}$number$operator${report.threshold}"
        }
    }
}
