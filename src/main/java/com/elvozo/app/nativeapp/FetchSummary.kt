/*
 * Fetches the historical report for a store from summaryFrom to summaryTo and stores either the
 * report or an error text. It is guarded by summarySession rather than taskSession, and it redraws
 * only when summaryHost exists.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeReconciliationActivity.fetchSummary(
    storeId: Long,
    token: NativeTaskSession.Token,
) {
    try {
        val response = api.request(
            "/api/business/reconciliations/report?storeId=$storeId&from=$summaryFrom&to=$summaryTo"
        )
        val next = NativeReconciliationData.parseReport(response)
        if (!summarySession.isCurrent(token)) return
        report = next
        summaryLoading = false
        summaryError = null
        summaryHost?.let { renderSummary(it) }
    } catch (error: NativeApiException) {
        if (summarySession.isCurrent(token)) {
            summaryLoading = false
            // Blank parts are dropped. Code E1 with message timeout gives "E1 · timeout", and E1
            // with a blank message gives just "E1".
            summaryError = listOf(error.error.code, error.error.message)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            summaryHost?.let { renderSummary(it) }
        }
    } catch (error: Exception) {
        if (summarySession.isCurrent(token)) {
            summaryLoading = false
            summaryError = error.message ?: "历史统计读取失败"
            summaryHost?.let { renderSummary(it) }
        }
    }
}
