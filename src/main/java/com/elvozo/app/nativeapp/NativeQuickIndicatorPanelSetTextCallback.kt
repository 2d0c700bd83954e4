/*
 * Binds a draft, omission-set list, zone and number set so that a text callback passes each new
 * text to panel.onSetText.
 */
package com.elvozo.app.nativeapp

class NativeQuickIndicatorPanelSetTextCallback(
    private val draft: NativeQuickIndicatorPanel.Draft,
    private val list: List<NativeComposeCondition.OmissionSet>,
    private val zone: NativeOmissionZone,
    private val set: Set<Int>,
    private val panel: NativeQuickIndicatorPanel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        panel.onSetText(draft, list, zone, set, text)
    }
}
