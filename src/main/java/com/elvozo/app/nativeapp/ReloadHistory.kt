package com.elvozo.app.nativeapp

private suspend fun NativeMarketingVideoActivity.reloadHistory() {
    // Reset to the first page so the reload starts history from the beginning.
    page = 0
    loadHistory()
}
