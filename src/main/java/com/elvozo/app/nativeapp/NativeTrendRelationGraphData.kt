/*
 * Counts, for each requested relation mode, how many report cells NativeTrendRelations.matches
 * flags. One version counts over all rows, and the other also returns how many cells could match.
 */
package com.elvozo.app.nativeapp

object NativeTrendRelationGraphData {
    /**
     * Fixes the output order; requested modes outside this list are dropped.
     */
    private val orderedModes = listOf("consecutive", "diagonal", "drop")

    fun summarize(report: NativeTrendReport, modes: Set<String>): List<NativeTrendRelationSummary> {
        // Each cell is tested for one mode at a time, and hits are summed over every row and
        // column.
        return orderedModes.filter(modes::contains).map { mode ->
            val hits = report.rows.indices.sumOf { rowIndex ->
                report.columns.indices.count { columnIndex ->
                    NativeTrendRelations.matches(report, rowIndex, columnIndex, setOf(mode)).contains(mode)
                }
            }
            NativeTrendRelationSummary(mode, hits)
        }
    }

    fun probabilities(report: NativeTrendReport, modes: Set<String>): List<NativeTrendRelationProbability> {
        // Diagonal and drop skip the first and last rows, so 5 rows give rows 1 to 3; fewer than 3
        // rows give an empty range.
        return orderedModes.filter(modes::contains).map { mode ->
            val rowRange = when (mode) {
                "consecutive" -> report.rows.indices
                "diagonal" -> if (report.rows.size < 3) IntRange.EMPTY else 1 until report.rows.lastIndex
                "drop" -> if (report.rows.size < 3) IntRange.EMPTY else 1 until report.rows.lastIndex
                else -> IntRange.EMPTY
            }
            // Rows in range times columns, e.g. 3 rows and 4 columns give 12.
            val possible = rowRange.count() * report.columns.size
            val hits = rowRange.sumOf { rowIndex ->
                report.columns.indices.count { columnIndex ->
                    NativeTrendRelations.matches(report, rowIndex, columnIndex, setOf(mode)).contains(mode)
                }
            }
            // Hits and possible are returned undivided; possible is zero when the range is empty.
            NativeTrendRelationProbability(mode, hits, possible)
        }
    }
}
