/*
 * Updates a poster text field's character counter and redraws the preview after each edit.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/** 文字变化时更新字数并刷新预览 */
class PosterTextWatcher(private val edit: EditText, private val activity: NativeDrawPosterActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // This is an identity check: any field other than topEdit updates the bottom counter, and
        // null text shows 0, e.g. "0/16".
        if (edit == activity.topEdit) activity.topCount.text = "${s?.length ?: 0}/16" else activity.bottomCount.text = "${s?.length ?: 0}/24"
        activity.renderPreview()
    }
}
