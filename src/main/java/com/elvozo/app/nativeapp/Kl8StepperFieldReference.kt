/*
 * Exposes the activity's stepperField as a function value: label, value, bounds and change
 * callback pass through unchanged, and its View is returned.
 */
package com.elvozo.app.nativeapp

import android.view.View

internal class Kl8StepperFieldReference(
    private val activity: NativeCalculatorActivity
) : ((String, Int, Int, Int, (Int) -> Unit) -> View) {
    override fun invoke(label: String, value: Int, min: Int, max: Int, onChange: (Int) -> Unit): View =
        activity.stepperField(label, value, min, max, onChange)
}
