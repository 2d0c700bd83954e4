package com.elvozo.app.nativeapp

import android.widget.EditText

/**
 * Forwards all eight inputs and the settings to the panel in its own argument order, where
 * historyWindow comes before settings.
 */
class NativeQuickIndicatorPanelConfirmAction(
    private val panel: NativeQuickIndicatorPanel,
    private val historyWindow: EditText,
    private val settings: NativeKl8ColdSearchSettings,
    private val historyMinimum: EditText,
    private val historyMaximum: EditText,
    private val recentWindow: EditText,
    private val recentMinimum: EditText,
    private val recentMaximum: EditText,
    private val resultLimit: EditText,
    private val chartThreshold: EditText,
    private val draft: NativeQuickIndicatorPanel.Draft,
) : () -> Unit {
    override fun invoke() {
        panel.onConfirmInputs(historyWindow, settings, historyMinimum, historyMaximum, recentWindow, recentMinimum, recentMaximum, resultLimit, chartThreshold, draft)
    }
}
