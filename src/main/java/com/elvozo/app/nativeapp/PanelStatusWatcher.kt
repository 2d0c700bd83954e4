/*
 * Ties a text view's visibility to whether the watched text is blank, updating on every text
 * change.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class PanelStatusWatcher internal constructor(
    private val view: TextView
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) = Unit
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // GONE rather than INVISIBLE, so blank text also frees the view's layout space.
        view.visibility = if (s.isNullOrBlank()) View.GONE else View.VISIBLE
    }
}
