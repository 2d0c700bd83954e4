/*
 * Reacts to repository events on the conversation list. An expired session shows a toast and opens
 * login. A friend change refreshes the request badge and the search list.
 */
package com.elvozo.app.chat.ui

import android.view.View
import android.widget.Toast
import com.elvozo.app.chat.data.ChatRepository
import com.elvozo.app.chat.net.SessionRevocationNotice
import com.elvozo.app.login.NativeLoginNavigation
import kotlinx.coroutines.flow.FlowCollector

class RepositoryEventCollector(private val activity: ConversationListActivity) : FlowCollector<ChatRepository.Event> {
    override suspend fun emit(value: ChatRepository.Event) {
        // AuthExpired is matched by equality and FriendChanged by type, and both checks always
        // run.
        if (value == ChatRepository.Event.AuthExpired) {
            // A pending revocation notice, if any, replaces the default expiry text.
            Toast.makeText(activity, SessionRevocationNotice.take() ?: "登录已失效，请重新登录", Toast.LENGTH_LONG).show()
            NativeLoginNavigation.open(activity)
        }
        if (value is ChatRepository.Event.FriendChanged) {
            activity.refreshFriendRequestBadge()
            // Friend search results are reloaded only while the search bar is visible.
            if (activity.searchBar.visibility == View.VISIBLE) {
                activity.loadSearchFriends()
            }
        }
    }
}
