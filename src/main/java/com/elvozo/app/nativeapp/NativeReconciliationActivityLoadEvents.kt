/*
 * Fetches events for one reconciliation record by store, business date and category, then stores
 * the parsed list or an error message on the activity and re-renders.
 */
package com.elvozo.app.nativeapp

private suspend fun NativeReconciliationActivity.fetchEvents(
    current: NativeReconciliationRecord,
    token: NativeTaskSession.Token
) {
    try {
        val response = api.request(
            "/api/business/reconciliations/events?storeId=${current.storeId}&date=${current.businessDate}&category=${current.category}"
        )
        val parsed = NativeReconciliationData.parseEvents(response)
        // A token from an older load is ignored, so a slow response cannot overwrite the events of
        // a record loaded since.
        if (taskSession.isCurrent(token)) {
            events = parsed
            eventError = null
            renderRecord()
        }
    } catch (error: NativeApiException) {
        if (taskSession.isCurrent(token)) {
            events = emptyList()
            eventError = error.error.message
            renderRecord()
        }
    } catch (error: Exception) {
        if (taskSession.isCurrent(token)) {
            events = emptyList()
            eventError = error.message ?: "操作记录读取失败"
            renderRecord()
        }
    }
}
