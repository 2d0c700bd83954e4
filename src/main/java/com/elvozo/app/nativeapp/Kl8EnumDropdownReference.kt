/*
 * Exposes the activity's enumDropdown as a function value: name, options, current value and change
 * callback pass through unchanged, and its Spinner is returned.
 */
package com.elvozo.app.nativeapp

import android.widget.Spinner

internal class Kl8EnumDropdownReference(
    private val activity: NativeCalculatorActivity
) : ((String, List<String>, String, (String) -> Unit) -> Spinner) {
    override fun invoke(name: String, values: List<String>, current: String, onChange: (String) -> Unit): Spinner =
        activity.enumDropdown(name, values, current, onChange)
}
