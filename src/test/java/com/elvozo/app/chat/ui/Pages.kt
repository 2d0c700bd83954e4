/*
 * Test helper for the page tests: the admin tests' console (server replacement, sign-in, finders),
 * also pointing the chat graph's context at the server when an earlier test in the same JVM built it,
 * and pages started as Android starts them.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.content.Intent
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.nativeapp.admin.AdminConsole
import org.robolectric.Robolectric

fun pagesConsole(): AdminConsole = AdminConsole().also { console -> runCatching { console.server.pointApp(ChatGraph.appCtx) } }

@Suppress("UNCHECKED_CAST")
fun open(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
