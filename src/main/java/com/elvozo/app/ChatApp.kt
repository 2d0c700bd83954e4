/*
 * Sets up process-wide state once when the application starts, in a fixed order: theme and login
 * diagnostics first, then the chat graph, then keep-alive service sync, push registration and the
 * update prompt.
 */
package com.elvozo.app

import android.app.Application

import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.push.OppoPushRegistration
import com.elvozo.app.chat.service.ChatKeepAliveService
import com.elvozo.app.chat.ui.AppUpdatePrompt
import com.elvozo.app.login.LoginDiagnostics
import com.elvozo.app.theme.AppTheme

class ChatApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppTheme.initialize(this)
        LoginDiagnostics.install(this)
        ChatGraph.ensure(this)
        ChatKeepAliveService.sync(this)
        OppoPushRegistration.startIfConsented(this)
        AppUpdatePrompt.install(this)
    }
}
