/*
 * Keeps the store template poster preview in step with typing. It takes the same constructor
 * arguments as the spinner listener and forwards the same views to refreshStoreTemplatePreview.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Spinner

class StoreTemplateTextWatcher(
  private val preview: NativeStoreTemplatePosterView,
  private val template: NativeStoreTemplate,
  private val activity: NativeMaterialsActivity,
  private val titleField: EditText,
  private val subtitleField: EditText,
  private val bodyField: EditText,
  private val footerField: EditText,
  private val colorOptions: List<Pair<String, Int>>,
  private val colorSpinner: Spinner,
  private val formatSpinner: Spinner,
) : TextWatcher {
  /**
   * The preview is refreshed only from onTextChanged, so this callback does nothing.
   */
  override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit

  /**
   * Runs on every edit, and the changed range is ignored because the refresh rereads all four
   * fields and both spinners.
   */
  override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
    refreshStoreTemplatePreview(
      preview = preview,
      template = template,
      activity = activity,
      titleField = titleField,
      subtitleField = subtitleField,
      bodyField = bodyField,
      footerField = footerField,
      colorOptions = colorOptions,
      colorSpinner = colorSpinner,
      formatSpinner = formatSpinner,
    )
  }

  /**
   * The refresh has already happened in onTextChanged.
   */
  override fun afterTextChanged(value: Editable?) = Unit
}
