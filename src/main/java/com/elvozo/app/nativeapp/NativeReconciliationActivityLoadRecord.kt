/*
 * Loads the reconciliation record for a store at the activity's current date and category, clears
 * the event and summary state left from the previous record, renders it, then starts the summary
 * load; failures render an error view whose retry calls loadRecord.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal suspend fun NativeReconciliationActivity.fetchRecord(
    storeId: Long,
    token: NativeTaskSession.Token
) {
    try {
        val loaded = NativeReconciliationData.parseRecord(
            api.request("/api/business/reconciliations?storeId=$storeId&date=$currentDate&category=$currentCategory")
        )
        if (!taskSession.isCurrent(token)) return
        record = loaded
        // Re-parsing the text yields a separate object, so edits to payload leave loaded.payload
        // unchanged.
        payload = JSONObject(loaded.payload.toString())
        events = emptyList()
        eventError = null
        summaryRows = emptyList()
        summaryError = null
        summaryLoading = true
        loading = false
        renderRecord()
        loadSummary(loaded.storeId, loaded.category)
    } catch (error: NativeApiException) {
        if (taskSession.isCurrent(token)) {
            renderError(error.error) { loadRecord() }
        }
    } catch (error: Exception) {
        if (taskSession.isCurrent(token)) {
            renderError(
                NativeErrorState(NativeErrorKind.UNKNOWN, "UNKNOWN", error.message ?: "对账读取失败")
            ) { loadRecord() }
        }
    }
}
