/*
 * Gathers one store's summary for a date: ticket, reconciliation, staffing, group-buy and alert
 * figures, plus whether the daily record may be edited and that record itself.
 */
package com.elvozo.app.nativeapp

data class NativeOwnerWorkbench(
    val date: String,
    val storeId: Long,
    val storeName: String,
    val canEditDailyRecord: Boolean,
    val ticketsOpen: Long,
    val ticketsUrgent: Long,
    val ticketsOverdue: Long,
    val reconciliationStatus: String,
    val reconciliationRecordCount: Long,
    val reconciliationLockedCount: Long,
    val workforceState: String,
    val availabilityState: String,
    val availabilityLabel: String,
    val onDutyCount: Long,
    val groupBuyActive: Long,
    val groupBuyAwaitingSettlement: Long,
    val groupBuyFailed: Long,
    val alertsUnread: Long,
    val dailyRecord: NativeOwnerDailyRecord
)
