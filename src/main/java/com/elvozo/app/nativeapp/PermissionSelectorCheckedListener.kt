/*
 * Holds a permission selector row's set, entry, views, text and list, and forwards each
 * checked-state change to NativeStoreActivity.onPermissionSelectorChecked.
 */
package com.elvozo.app.nativeapp

import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

class PermissionSelectorCheckedListener(
    val set: Set<*>,
    val entry: NativeStorePermissionEntry,
    val activity: NativeStoreActivity,
    val checkBox: CheckBox,
    val textView: TextView,
    val layout: LinearLayout,
    val text: String,
    val list: List<*>
) : CompoundButton.OnCheckedChangeListener {

    /**
     * The toggled button and its new checked state are passed last, after the captured values.
     */
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        NativeStoreActivity.onPermissionSelectorChecked(set, entry, activity, checkBox, textView, layout, text, list, button, isChecked)
    }
}
