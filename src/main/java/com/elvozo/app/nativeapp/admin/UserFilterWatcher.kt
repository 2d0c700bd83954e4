/*
 * Refilters the user list on every text edit by storing the raw text as the activity filter and
 * rendering again.
 */
package com.elvozo.app.nativeapp.admin

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

private class UserFilterWatcher(
    private val activity: NativeAdminActivity,
    private val rows: LinearLayout,
    private val users: List<JSONObject>,
    private val result: TextView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // The page resets to zero before renderRows, which receives the activity; here the text is
        // not trimmed.
        activity.filter=s.toString();activity.page=0;renderRows(rows,activity,users,result)
    }
}
