/*
 * Hides an error label as soon as the watched text changes, so a stale message disappears once the
 * user edits; the other callbacks do nothing.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class ErrorHideWatcher(private val errorLabel: TextView) : TextWatcher {
  override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
  override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
    errorLabel.visibility = View.GONE
  }
  override fun afterTextChanged(value: Editable?) = Unit
}
