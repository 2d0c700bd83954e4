/*
 * Calls the native bridge directly on a home activity, as a web page would. It then checks the
 * started intents: first the conversation list on its chat tab, then a chat for the direct
 * conversation the server resolved for Bob.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.bridge.ChatNativeBridge
import com.elvozo.server.chat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** LIST-12: the web bridge's calls, as a page would make them, open the chat list and a resolved chat. */
class ChatBridgeTest : HomeTestBase() {
    @Test fun bridgeOpensTheChatListAndADirectChat() {
        val home = openHome()
        val bridge = ChatNativeBridge(home)
        bridge.openConversationList()
        val list = shadowOf(home).nextStartedActivity
        assertEquals(ConversationListActivity::class.java.name, list.component?.className)
        assertEquals("chat", list.getStringExtra("tab"))

        bridge.openChat(bob.id, "direct", null, alice.id, 0L)
        var chat = shadowOf(home).nextStartedActivity
        // The chat starts only after the conversation is resolved, so nextStartedActivity is
        // polled. Each read takes that intent off the queue.
        until("chat opened") { chat != null || shadowOf(home).nextStartedActivity.also { chat = it } != null }
        assertEquals(ChatActivity::class.java.name, chat!!.component?.className)
        val cid = server.state.chat.conversations.values.single { it.type == "direct" && it.members == setOf(alice.id, bob.id) }.id
        // The conversation id may sit under any extra key, so every key is checked.
        assertTrue(chat!!.extras!!.keySet().any { chat!!.extras!!.get(it) == cid })
    }
}
