/*
 * Loads historical summary rows for a store and category over the summaryFrom to summaryTo range
 * and redraws the summary section only if a host is attached. It checks summarySession rather than
 * taskSession, so summary loads are superseded independently of record loads.
 */
package com.elvozo.app.nativeapp

private suspend fun NativeReconciliationActivity.fetchSummary(
    storeId: Long,
    category: String,
    token: NativeTaskSession.Token
) {
    try {
        val loaded = NativeReconciliationData.parseSummary(
            api.request(
                "/api/business/reconciliations/summary?storeId=$storeId&from=$summaryFrom&to=$summaryTo&category=$category"
            )
        )
        if (!summarySession.isCurrent(token)) return
        summaryRows = loaded.records
        summaryLoading = false
        summaryError = null
        summaryHost?.let { host -> renderSummary(host) }
    } catch (error: NativeApiException) {
        if (summarySession.isCurrent(token)) {
            summaryLoading = false
            // Joins only the non-blank parts: code "E1" with a blank message gives "E1", and both
            // present give "E1 · msg".
            summaryError = listOf(error.error.code, error.error.message)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            summaryHost?.let { host -> renderSummary(host) }
        }
    } catch (error: Exception) {
        if (summarySession.isCurrent(token)) {
            summaryLoading = false
            summaryError = error.message ?: "历史统计读取失败"
            summaryHost?.let { host -> renderSummary(host) }
        }
    }
}
