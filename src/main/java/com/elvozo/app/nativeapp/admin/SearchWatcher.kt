/*
 * Drives a searchable list. On each edit, the trimmed query becomes the activity filter and paging
 * restarts. listRender then redraws results from rows using the label, summary and open callbacks.
 */
package com.elvozo.app.nativeapp.admin

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONObject

internal class SearchWatcher(
    private val activity: NativeAdminActivity,
    private val results: LinearLayout,
    private val rows: List<JSONObject>,
    private val label: (JSONObject) -> String,
    private val summary: (JSONObject) -> String?,
    private val open: (JSONObject) -> Unit,
    private val search: EditText
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // Trimming makes " ab " and "ab" store the same filter "ab".
        activity.filter=s.toString().trim();activity.page=0
        listRender(results,rows,activity,label,summary,open,search)
    }
}
