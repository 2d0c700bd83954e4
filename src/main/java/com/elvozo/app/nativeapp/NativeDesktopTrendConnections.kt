/*
 * Computes which cells of two consecutive trend rows are joined by a line, as pairs of column
 * indexes into both rows.
 */
package com.elvozo.app.nativeapp

/** Native desktop trend line connections between two rows of cells. */
object NativeDesktopTrendConnections {
    /**
     * Both row lists are indexed by column position, so each must have at least as many cells as
     * there are columns.
     */
    fun pairs(
        columns: List<NativeDesktopTrendColumn>,
        before: List<NativeDesktopTrendCell>,
        after: List<NativeDesktopTrendCell>,
    ): List<Pair<Int, Int>> = columns.indices
        .filter { index -> columns[index].line }
        .groupBy { index -> columns[index].group to columns[index].lineMode }
        .flatMap { entry ->
            val indexes = entry.value
            val hit = indexes.filter { index -> before[index].available && before[index].hit }
            val act = indexes.filter { index -> after[index].available && after[index].hit }
            // Other modes zip hits in order and drop the extras, so hits [2,5] before and [3]
            // after give only (2,3).
            if (entry.key.second == "same-column") hit.filter(act::contains).map { index -> index to index }
            else hit.zip(act)
        }
}
