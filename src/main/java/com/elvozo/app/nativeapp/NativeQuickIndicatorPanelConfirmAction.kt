package com.elvozo.app.nativeapp

import android.widget.EditText

/**
 * Forwards all eight inputs and the settings to the panel in its own argument order, where input1
 * comes before settings.
 */
class NativeQuickIndicatorPanelConfirmAction(
    private val panel: NativeQuickIndicatorPanel,
    private val input1: EditText,
    private val settings: NativeKl8ColdSearchSettings,
    private val input2: EditText,
    private val input3: EditText,
    private val input4: EditText,
    private val input5: EditText,
    private val input6: EditText,
    private val input7: EditText,
    private val input8: EditText,
    private val draft: NativeQuickIndicatorPanel.Draft,
) : () -> Unit {
    override fun invoke() {
        panel.onConfirmInputs(input1, settings, input2, input3, input4, input5, input6, input7, input8, draft)
    }
}
