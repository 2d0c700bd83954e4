/*
 * Advances the history page counter, then reloads history for that page.
 */
package com.elvozo.app.nativeapp

internal suspend fun loadHistoryNextPage(activity: NativeMarketingVideoActivity) {
    activity.page += 1
    activity.loadHistory()
}
