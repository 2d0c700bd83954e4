/*
 * Opens a group whose muteAll is set before sign-in and checks that Alice's input stays disabled.
 * It also opens her direct chat with Bob and checks the strip that links to the store conversation
 * between the same two people.
 */
package com.elvozo.app.chat.ui

import android.widget.TextView
import com.elvozo.app.chat.ChatGraph
import com.elvozo.server.createGroup
import com.elvozo.server.createStoreConversation
import com.elvozo.server.group
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A group muted for all keeps a member's input closed; a person's direct and store chats share a channel strip. */
class ChatMuteChannelTest : ChatScreenSupport() {
    @Test
    fun mutedGroupAndChannelStrip() {
        val carol = server.state.createUser("13800000003", "secret123", "Carol")
        val group = server.state.createGroup("彩友群", listOf(bob.id, alice.id, carol.id))
        // The flag is set directly on server state, under its lock, before Alice ever loads the
        // group.
        synchronized(server.state) { server.state.group(group.id).muteAll = true }
        // The store belongs to Alice. The store conversation below pairs it with Bob, the same
        // person as in the direct chat.
        val store = server.state.createStore(alice.id, "幸运彩票站")
        val service = server.state.createStoreConversation(store, bob.id)
        val direct = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        signIn(alice)
        kotlinx.coroutines.runBlocking { ChatGraph.repo.refreshConversations() }

        val muted = open(group.id)
        waitUntil("input closed") { muted.conversation != null && !muted.inputBar.edit.isEnabled }
        // The muted chat is finished before the direct chat opens.
        muted.finish()

        val chat = open(direct)
        waitUntil("channel strip") { chat.findView<TextView> { it.text == "幸运彩票站" && it.isShown } != null }
        chat.view<TextView> { it.text == "幸运彩票站" }.performClick()
        // Tapping the store name starts a chat whose conversation_id extra must be the store
        // conversation's id. The default of 0 fails the check.
        assertEquals(service.id, shadowOf(chat).nextStartedActivity.getLongExtra("conversation_id", 0L))
    }
}
