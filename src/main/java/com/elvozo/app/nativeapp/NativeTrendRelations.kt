/*
 * Decides which relation modes link the number in one trend cell to draws in its own row or in the
 * adjacent rows, using the mode constants as set members.
 */
package com.elvozo.app.nativeapp

object NativeTrendRelations {
    const val CONSECUTIVE = "consecutive"
    const val DIAGONAL = "diagonal"
    const val DROP = "drop"

    /**
     * Returns only the requested modes that hold, and out-of-range indices or an empty mode set
     * give an empty result.
     */
    fun matches(report: NativeTrendReport, rowIndex: Int, columnIndex: Int, modes: Set<String>): Set<String> {
        if (rowIndex !in report.rows.indices || columnIndex !in report.columns.indices || modes.isEmpty()) {
            return emptySet()
        }
        val number = report.columns[columnIndex].number
        val current = report.rows[rowIndex].drawNumbers
        // The first and last rows get an empty neighbour list, so only the existing side can
        // match.
        val previous = report.rows.getOrNull(rowIndex - 1)?.drawNumbers.orEmpty()
        val next = report.rows.getOrNull(rowIndex + 1)?.drawNumbers.orEmpty()
        return buildSet {
            // For example, number 7 in a row whose draw contains 6 or 8 counts as consecutive.
            if (CONSECUTIVE in modes && current.any { kotlin.math.abs(it - number) == 1 }) {
                add(CONSECUTIVE)
            }
            if (DIAGONAL in modes &&
                (previous.any { kotlin.math.abs(it - number) == 1 } ||
                    next.any { kotlin.math.abs(it - number) == 1 })
            ) {
                add(DIAGONAL)
            }
            if (DROP in modes && (number in previous || number in next)) {
                add(DROP)
            }
        }
    }
}
