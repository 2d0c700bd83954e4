/*
 * Re-renders the policy replacement preview whenever the editor's text changes. It passes the same
 * fixed copy, quote, count and views each time, so the preview, status and confirm button track
 * the current text.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

internal class PolicyReplacementTextWatcher(
    private val editor: EditText,
    private val copy: String,
    private val quote: String,
    private val preview: TextView,
    private val status: TextView,
    private val count: Int,
    private val activity: NativeProfessionalMarketingActivity,
    private val confirm: Button
) : TextWatcher {
    /**
     * Only the after-change event matters; the before and during callbacks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, itemCount: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, itemCount: Int) = Unit
    /**
     * Runs on every edit, including programmatic text changes on the editor.
     */
    override fun afterTextChanged(s: Editable?) {
        renderPolicyReplacementPreview(
            editor, copy, quote, preview, status, count, activity, confirm
        )
    }
}
