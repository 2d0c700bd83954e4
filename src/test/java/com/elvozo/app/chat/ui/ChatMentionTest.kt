/*
 * Types "@" in a group to open the member picker and picks Bob. After sending, it reads the
 * message back from the server to check its mentions. The activity is built with its own
 * controller so it can be torn down, after which Bob's "@Alice" message must set the mention mark
 * on Alice's local conversation row.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.ChatGraph
import com.elvozo.server.createGroup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Typing @ in a group opens the member picker; the server reads the mention, and one of me marks the conversation. */
class ChatMentionTest : ChatScreenSupport() {
    @Test
    fun mentionPickedAndReceived() {
        val group = groupOfThree()
        signIn(alice)
        kotlinx.coroutines.runBlocking { ChatGraph.repo.refreshConversations() }
        // Built directly instead of through open, so the test holds the controller needed for
        // pause, stop and destroy.
        val screen = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(app, group.id)).setup()
        val chat = screen.get()
        waitUntil("conversation") { chat.conversation != null }

        val picker = dialogAfter { chat.inputBar.edit.setText("@") }
        // 全体成员 comes first, then the other members. Alice, the sender, is not offered.
        assertEquals(listOf("全体成员", "Bob", "Carol"), shadowOf(picker).items.map { it.toString() })
        shadowOf(picker).clickOnItem(1)
        // Picking inserts the name with a trailing space, so the typed text follows it.
        assertEquals("@Bob ", chat.inputBar.edit.text.toString())
        chat.inputBar.edit.append("周六见")
        chat.inputBar.sendButton.performClick()
        waitUntil("sent") { serverMessages(group.id).isNotEmpty() }
        // The stored message is fetched through the API to read the mentions the server parsed.
        val sent = bobApi("GET", "/api/business/messages/${serverMessages(group.id).single().id}", null)
        val mentions = sent.getJSONArray("mentions")
        assertEquals(1, mentions.length())
        assertEquals(bob.id, mentions.getJSONObject(0).getLong("user_id"))

        // Away from the chat, a message that mentions me marks its conversation.
        screen.pause().stop().destroy()
        bobApi("POST", "/api/business/conversations/${group.id}/messages", JSONObject().put("content", "@Alice 收到").put("client_msg_id", "bob-at"))
        waitUntil("@ mark") { kotlinx.coroutines.runBlocking { ChatGraph.repo.convDao.get(group.id)?.mentionUnread == true } }
    }
}
