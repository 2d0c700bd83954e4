/*
 * Binds a group, view map, zone and draft so that a plain text callback passes each new text to
 * panel.onGroupText.
 */
package com.elvozo.app.nativeapp

import android.view.View

class NativeQuickIndicatorPanelGroupTextCallback(
    private val panel: NativeQuickIndicatorPanel,
    private val group: NativeQuickNumberGroup,
    private val map: Map<String, View>,
    private val zone: NativeOmissionZone,
    private val draft: NativeQuickIndicatorPanel.Draft,
) : (String) -> Unit {
    override fun invoke(text: String) {
        panel.onGroupText(group, map, zone, draft, text)
    }
}
