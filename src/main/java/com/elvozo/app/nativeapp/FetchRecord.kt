/*
 * Fetches the reconciliation record for a store at the activity's current date and category, then
 * resets all per-record state and renders it. A response that arrives after taskSession has moved
 * on is dropped. Otherwise the summary load starts for the record's own store. Any failure renders
 * an error whose retry calls loadRecord.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeReconciliationActivity.fetchRecord(
    storeId: Long,
    token: NativeTaskSession.Token,
) {
    try {
        val date = currentDate
        val category = currentCategory
        val response = api.request(
            "/api/business/reconciliations?storeId=$storeId&date=$date&category=$category"
        )
        val next = NativeReconciliationData.parseRecord(response)
        if (!taskSession.isCurrent(token)) return
        record = next
        // Re-parsing the text gives payload its own JSONObject, separate from next.payload.
        payload = JSONObject(next.payload.toString())
        events = emptyList()
        eventError = null
        report = null
        summaryError = null
        summaryLoading = true
        loading = false
        renderRecord()
        loadSummary(next.storeId)
    } catch (error: NativeApiException) {
        if (taskSession.isCurrent(token)) renderError(error.error) { loadRecord() }
    } catch (error: Exception) {
        if (taskSession.isCurrent(token)) {
            renderError(
                NativeErrorState(
                    NativeErrorKind.UNKNOWN,
                    "UNKNOWN",
                    error.message ?: "对账读取失败",
                )
            ) { loadRecord() }
        }
    }
}
