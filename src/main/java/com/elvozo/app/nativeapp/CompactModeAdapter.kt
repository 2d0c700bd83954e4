/*
 * Spinner adapter that restyles the closed spinner view with larger text, the theme text colour, a
 * compact minimum height, vertical centring and wider right than left padding.
 */
package com.elvozo.app.nativeapp

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.elvozo.app.theme.AppColors

internal class CompactModeAdapter(
    private val activity: NativeAiRecommendationActivity,
    items: List<String>,
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply {
            textSize = 16f
            setTextColor(AppColors.text)
            setPadding(activity.dp(4), 0, activity.dp(22), 0)
            minimumHeight = activity.dp(43)
            gravity = Gravity.CENTER_VERTICAL
        }
}
