/*
 * Re-renders the risk user rows after every edit of the search field, passing the same rows,
 * field, user list and activity to renderRiskUsers each time. Only afterTextChanged acts, and the
 * other two callbacks are empty.
 */
package com.elvozo.app.nativeapp.admin

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONObject

class RiskUserSearchWatcher(private val userRows: LinearLayout, private val userSearch: EditText, private val users: List<JSONObject>, private val activity: NativeAdminActivity) : TextWatcher { override fun afterTextChanged(s: Editable?) { renderRiskUsers(userRows, userSearch, users, activity) }; override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}; override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {} }
