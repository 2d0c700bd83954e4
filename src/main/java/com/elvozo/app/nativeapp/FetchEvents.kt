/*
 * Loads the operation events for one reconciliation record's store, date and category and parses
 * them into events, or records the failure text in eventError. The record is redrawn only while
 * token is still current in taskSession.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeReconciliationActivity.fetchEvents(
    current: NativeReconciliationRecord,
    token: NativeTaskSession.Token,
) {
    try {
        val response = api.request(
            "/api/business/reconciliations/events?storeId=${current.storeId}&date=${current.businessDate}&category=${current.category}"
        )
        val parsed = NativeReconciliationData.parseEvents(response)
        if (taskSession.isCurrent(token)) {
            events = parsed
            eventError = null
            renderRecord()
        }
    } catch (error: NativeApiException) {
        // On failure the list is cleared, so old events never appear beside an error.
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
