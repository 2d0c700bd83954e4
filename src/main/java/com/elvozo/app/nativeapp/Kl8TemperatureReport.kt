/*
 * Fetches kl8 history, parses it with the requested window and builds a main-number temperature
 * report from it.
 */
package com.elvozo.app.nativeapp

/**
 * Returns null when the parsed history is empty.
 */
suspend fun kl8TemperatureReport(activity: NativeCalculatorActivity, requestedWindow: Int): NativeTemperatureReport? =
    NativeApiClient(activity).request("/api/lottery/history/kl8")
        .let { NativeLotteryData.history(it, requestedWindow) }
        .takeIf { it.isNotEmpty() }
        ?.let { NativeTemperatureData.report(it, "kl8", "main", requestedWindow) }
