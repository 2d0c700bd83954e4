/*
 * Refetches the record by id, then clears and re-renders the panel.
 */
package com.elvozo.app.nativeapp

private suspend fun NativeRecommendationCommunity.refreshDetailPanel(id: Long, panel: NativeRecommendationCommunity.Panel) {
    // Fetching first means a thrown error leaves the old views and status untouched.
    val fresh = fresh(id)
    panel.content.removeAllViews()
    panel.status.text = ""
    renderDetail(panel, fresh)
}
