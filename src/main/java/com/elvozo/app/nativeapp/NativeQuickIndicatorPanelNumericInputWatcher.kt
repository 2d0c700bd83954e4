/*
 * Mirrors every text change of one numeric field into the draft's inputs map under the description
 * key and persists the draft right away. The before and after callbacks do nothing.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher

class NativeQuickIndicatorPanelNumericInputWatcher internal constructor(
    private val editorDraft: NativeQuickIndicatorPanel.Draft,
    private val description: String,
    private val panel: NativeQuickIndicatorPanel,
) : TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        editorDraft.inputs[description] = text.toString()
        panel.persist(editorDraft)
    }

    override fun afterTextChanged(text: Editable?) = Unit
}
