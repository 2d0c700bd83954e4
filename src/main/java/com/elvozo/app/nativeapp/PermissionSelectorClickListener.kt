/*
 * Captures a permission selector's layout, label, text, list and set, and passes them with the
 * clicked view to NativeStoreActivity.onPermissionSelectorClick.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class PermissionSelectorClickListener(
    val layout: LinearLayout,
    val textView: TextView,
    val text: String,
    val list: List<*>,
    val set: Set<*>
) : View.OnClickListener {

    override fun onClick(view: View) {
        NativeStoreActivity.onPermissionSelectorClick(layout, textView, text, list, set, view)
    }
}
