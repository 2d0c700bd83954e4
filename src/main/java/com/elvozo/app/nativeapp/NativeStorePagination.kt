/*
 * Tracks the current page for a search and sends it back to page 1 whenever the query text
 * changes.
 */
package com.elvozo.app.nativeapp

internal class NativeStorePagination(val size: Int) {
    var page = 1
        private set
    private var query = ""

    fun forQuery(value: String): Int {
        if (query != value) {
            query = value
            page = 1
        }
        return page
    }

    fun select(value: Int) {
        page = value.coerceAtLeast(1)
    }

    /**
     * With size 20, a total of 45 gives 44/20 + 1 = 3, and a total of zero or less still reports
     * one page.
     */
    fun lastPage(total: Int): Int = ((total.coerceAtLeast(1) - 1L) / size + 1L).toInt()

    fun label(total: Int): String = "第 $page/${lastPage(total)} 页 · 共 $total 条"

    fun reset() {
        query = ""
        page = 1
    }
}
