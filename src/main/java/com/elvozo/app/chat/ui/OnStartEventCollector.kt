/*
 * Listens to repository events. When a friend change marked automatic arrives while the friends
 * tab is shown, it reloads the social data and redraws the list without moving the scroll
 * position.
 */
package com.elvozo.app.chat.ui

import android.widget.ScrollView
import com.elvozo.app.chat.data.ChatRepository
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

internal class OnStartEventCollector(private val activity: NativeContactsActivity) : FlowCollector<ChatRepository.Event> {
    override suspend fun emit(value: ChatRepository.Event) {
        if (value is ChatRepository.Event.FriendChanged && value.change == "automatic" && activity.currentTab == "friends") {
            try {
                activity.social = activity.graph.api.getSocial()
                // The tab is checked again because the user may have switched tabs during the
                // network call.
                if (activity.currentTab == "friends") {
                    // Keep the list at the same scroll position after re-rendering.
                    val y = activity.scroll.scrollY
                    activity.render()
                    // Posted so the scroll is restored after the re-rendered views are laid out.
                    activity.scroll.post { if (activity.currentTab == "friends") activity.scroll.scrollTo(0, y) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed background refresh is ignored.
            }
        }
    }
}
