/*
 * Pins Bob's message from the long-press menu. It checks the server's highlights list and then the
 * 置顶消息 dialog opened from the "+" panel. The server check comes first, so the list is only opened
 * once the pin is stored.
 */
package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.elvozo.server.chat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** A long-pressed message is pinned (置顶) for the conversation and listed under "置顶消息". */
class ChatHighlightTest : ChatScreenSupport() {
    @Test
    fun pinnedMessageIsListed() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        // The message id links the on-screen bubble, the server highlight and the listed entry.
        val hello = bobApi("POST", "/api/business/conversations/$cid/messages",
            JSONObject().put("content", "周六开奖前集合").put("message_type", "text").put("client_msg_id", "bob-h1")).getLong("id")
        signIn(alice)
        val chat = open(cid)
        waitUntil("message") { chat.shown().any { it.serverId == hello } }

        chat.menu(chat.shown().first { it.serverId == hello }, "置顶")
        // Highlights are mapped to their message ids and must equal exactly [hello], so no
        // duplicate or extra pin passes.
        waitUntil("pinned on the server") { synchronized(server.state) { server.state.chat.highlights.map { it.messageId } } == listOf(hello) }
        chat.view<View> { it.contentDescription == "更多" }.performClick()
        waitUntil("highlights item") { chat.findView<TextView> { it.text == "置顶消息" && it.isShown } != null }
        (chat.view<TextView> { it.text == "置顶消息" && it.isShown }.parent as View).performClick()
        waitUntil("highlight list") { (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.isShowing == true }
        val items = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).items
        assertEquals(1, items.size)
        // An entry reads the sender's name, a full-width colon, then the message text.
        assertTrue(items[0].toString(), items[0].toString().startsWith("Bob：周六开奖前集合"))
    }
}
