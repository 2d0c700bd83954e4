/*
 * Holds mutable state with defaults: selection and view strings, window and limit sizes,
 * cold-search settings, a cold model that starts null, and a searching flag.
 */
package com.elvozo.app.nativeapp

/**
 * Every field is var, so one instance is edited in place, and copy() shares the same coldSettings
 * and coldModel objects.
 */
data class NativeKl8QuickIndicatorSession(
    var selectionMode: String = "multiple",
    var exactCounts: Boolean = true,
    var analysisView: String = "periods",
    var backtestWindow: Int = 300,
    var periodDetailLimit: Int = 20,
    var coldSettings: NativeKl8ColdSearchSettings = NativeKl8ColdSearchSettings(),
    var coldModel: NativeKl8ColdSearchModel? = null,
    var coldActivePlan: Int = 0,
    var coldSearching: Boolean = false,
    var temperatureWindow: Int = 20,
)
