/*
 * Requests the history endpoint for activity.game and passes the response, with 5000, to
 * NativeLotteryData.history.
 */
package com.elvozo.app.nativeapp

internal suspend fun omissionRows(activity: NativeCalculatorActivity): List<NativeDrawRow> =
    NativeLotteryData.history(
        NativeApiClient(activity).request("/api/lottery/history/${activity.game}"),
        5000
    )
