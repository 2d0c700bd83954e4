/*
 * Rebuilds the store template poster preview whenever a spinner selection changes. It keeps the
 * preview, the template, the four text fields and both spinners, and passes all of them to
 * refreshStoreTemplatePreview. It ignores which item was picked, so the refresh reads current
 * values itself.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner

class StoreTemplateSelectionListener(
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
) : AdapterView.OnItemSelectedListener {
  /**
   * Position and id are unused, and any selection triggers a full refresh from the current field
   * and spinner state.
   */
  override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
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
   * Clearing the selection leaves the preview unchanged.
   */
  override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
