/*
 * The plain rows the store screens (store, application, settings, account, promotion, reconciliation) build
 * their pages from: a text line, a themed button, a long toast and dp.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.graphics.Typeface
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appTextColor

internal fun Activity.line(value: String, bold: Boolean = false) = TextView(this).apply {
    text = value; textSize = if (bold) 15f else 14f; appTextColor { AppColors.text }
    if (bold) typeface = Typeface.DEFAULT_BOLD
    setPadding(0, dp(6), 0, dp(6))
}

internal fun Activity.button(title: String, action: () -> Unit) = Button(this).apply {
    appControlTheme(); text = title; isAllCaps = false; setOnClickListener { action() }
}

internal fun Activity.toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

internal fun Activity.dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
