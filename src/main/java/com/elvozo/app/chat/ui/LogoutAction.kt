/*
 * Logs the user out in a fixed order: detach push registration, clear stored auth, tell the chat
 * graph, confirm with a toast, then open login.
 */
package com.elvozo.app.chat.ui

import android.widget.Toast
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.push.OppoPushRegistration
import com.elvozo.app.login.NativeLoginNavigation

class LogoutAction(private val activity: ConversationListActivity) {
    suspend fun execute() {
        // Runs before AuthStore.clear, so push detachment happens while the stored login still
        // exists.
        OppoPushRegistration.detachBeforeLogout(activity)
        AuthStore.clear(activity)
        ChatGraph.onTokenCleared()
        Toast.makeText(activity, "已退出登录", Toast.LENGTH_SHORT).show()
        NativeLoginNavigation.open(activity)
    }
}
