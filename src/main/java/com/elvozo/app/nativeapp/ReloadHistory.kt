/*
 * Resets paging to the first page, then loads history again.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeMarketingVideoActivity.reloadHistory() {
    page = 0
    loadHistory()
}
