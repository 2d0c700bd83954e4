/*
 * The context chat widgets are built in: the activity under the AppCompat chat-widget theme of the
 * current palette's mode, so AppCompat views and dialogs work inside platform-themed screens.
 */
package com.elvozo.app.chat.ui.widget

import android.app.Activity
import android.content.Context
import android.view.ContextThemeWrapper
import com.elvozo.app.R
import com.elvozo.app.theme.AppTheme

fun Activity.chatWidgetContext(): Context = ContextThemeWrapper(
    this,
    if (AppTheme.colors(this).mode.isDark) R.style.Theme_ElvoZo_ChatWidget_Dark else R.style.Theme_ElvoZo_ChatWidget_Light,
)
