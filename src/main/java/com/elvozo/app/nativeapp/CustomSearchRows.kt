/*
 * Requests draw history for the activity's current game and parses it into rows.
 */
package com.elvozo.app.nativeapp

suspend fun customSearchRows(activity: NativeCalculatorActivity): List<NativeDrawRow> =
    NativeApiClient(activity).request("/api/lottery/history/${activity.game}").let {
        // The recent count is raised to at least 1, so a zero or negative setting is passed as 1.
        NativeLotteryData.history(it, activity.customHistoryRecent.coerceAtLeast(1))
    }
