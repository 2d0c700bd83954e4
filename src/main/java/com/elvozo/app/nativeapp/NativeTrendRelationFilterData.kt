/*
 * Narrows a trend report to the columns related to a chosen source and to a recent history window.
 * apply clamps the window and takes the newest rows. It then asks selectedColumnIndices which
 * columns to keep, judged by the newest of those rows, and projects every row's points onto the
 * same indices so columns and points stay aligned. parseNumbers turns free text into a number set
 * a filter can carry.
 */
package com.elvozo.app.nativeapp

internal object NativeTrendRelationFilterData {
    const val DEFAULT_HISTORY = 300
    const val MIN_HISTORY = 10
    const val MAX_HISTORY = 5000

    /**
     * e.g. requested 20000 with 50 rows gives 50, and requested 5 with 300 rows gives 10; zero
     * available rows still yields 1.
     */
    fun normalizeHistory(requested: Int, availableRows: Int): Int =
        requested.coerceIn(MIN_HISTORY, MAX_HISTORY).coerceAtMost(availableRows.coerceIn(1, MAX_HISTORY))

    fun parseNumbers(raw: String, minimum: Int, maximum: Int, positional: Boolean): Set<Int> {
        val tokens = Regex("\\d+").findAll(raw).map { it.value }.toList()
        return if (positional) {
            // Positional input is split into single digits, so "12 345" yields {1,2,3,4,5};
            // otherwise whole tokens are parsed, so "01 12" yields {1,12}. Out-of-range values and
            // duplicates are dropped.
            tokens.flatMap { token -> token.mapNotNull { it.digitToIntOrNull() } }
                .filter { it in minimum..maximum }
                .toSet()
        } else {
            tokens.mapNotNull { it.toIntOrNull() }
                .filter { it in minimum..maximum }
                .toSet()
        }
    }

    fun apply(report: NativeTrendReport, filter: NativeTrendRelationFilter): NativeTrendReport {
        // With no rows there is no latest draw, so the columns are cleared too.
        if (report.rows.isEmpty()) return report.copy(columns = emptyList(), rows = emptyList())
        val normalizedHistory = normalizeHistory(filter.historyWindow, report.rows.size)
        val historicalRows = report.rows.takeLast(normalizedHistory)
        val selectedIndices = selectedColumnIndices(report, historicalRows.lastOrNull(), filter)
        val columns = selectedIndices.map { report.columns[it] }
        val rows = historicalRows.map { row ->
            row.copy(points = selectedIndices.mapNotNull { row.points.getOrNull(it) })
        }
        return report.copy(columns = columns, rows = rows)
    }

    fun sourceNumbers(filter: NativeTrendRelationFilter): Set<Int> = when (filter.source) {
        NativeTrendRelationSource.CUSTOM -> filter.customNumbers
        NativeTrendRelationSource.RESULTS -> filter.resultNumbers
        else -> emptySet()
    }

    private fun selectedColumnIndices(
        report: NativeTrendReport,
        latestRow: NativeTrendRow?,
        filter: NativeTrendRelationFilter
    ): List<Int> {
        // UNIVERSE keeps every column even without rows; the other sources need a latest row.
        if (filter.source == NativeTrendRelationSource.UNIVERSE) return report.columns.indices.toList()
        if (latestRow == null) return emptyList()
        val sourceNumbers = sourceNumbers(filter)
        if (filter.source == NativeTrendRelationSource.RESULTS && sourceNumbers.isEmpty()) return emptyList()
        if (filter.source == NativeTrendRelationSource.CUSTOM && sourceNumbers.isEmpty()) return emptyList()
        return report.columns.indices.filter { columnIndex ->
            val column = report.columns[columnIndex]
            if (filter.source == NativeTrendRelationSource.LATEST && report.groups.size > 1) {
                // Positional games: match the latest draw's digit for the group owning this column.
                val groupIndex = report.groups.indices
                    .lastOrNull { index ->
                        val group = report.groups[index]
                        columnIndex in group.startColumn until group.startColumn + group.columnCount
                    } ?: -1
                latestRow.drawNumbers.getOrNull(groupIndex) == column.number
            } else {
                val selectedNumbers = if (filter.source == NativeTrendRelationSource.LATEST) {
                    latestRow.drawNumbers.toSet()
                } else {
                    sourceNumbers
                }
                column.number in selectedNumbers
            }
        }
    }
}
