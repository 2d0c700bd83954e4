/*
 * Binds an input field, draft, zone and shared IntRef so that a no-argument action passes them to
 * panel.onRefUpdate when invoked.
 */
package com.elvozo.app.nativeapp

import android.widget.EditText
import kotlin.jvm.internal.Ref

class NativeQuickIndicatorPanelRefAction(
    private val panel: NativeQuickIndicatorPanel,
    private val input: EditText,
    private val draft: NativeQuickIndicatorPanel.Draft,
    private val zone: NativeOmissionZone,
    private val ref: Ref.IntRef,
) : () -> Unit {
    override fun invoke() {
        panel.onRefUpdate(input, draft, zone, ref)
    }
}
