/*
 * Holds one zero-based page of group applications; each page holds 50.
 */
package com.elvozo.app.chat.ui

internal data class GroupApplicationPage(
    val applications: List<NativeGroupApplication>,
    val page: Int,
    val total: Long
) {
    /**
     * Page 0 with total 50 gives 50 < 50, so there is no next page.
     */
    val hasNext: Boolean get() = (page + 1L) * 50 < total
}
