package com.elvozo.app.chat.ui

import android.widget.TextView
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.server.createGroup
import org.json.JSONObject
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** A group message's read count opens who has read it and who not. */
class ChatReadDetailTest : ChatScreenSupport() {
    @Test
    fun readCountShowsReadersAndUnread() {
        val carol = server.state.createUser("13800000003", "secret123", "Carol")
        val group = server.state.createGroup("彩友群", listOf(alice.id, bob.id, carol.id))
        signIn(alice)
        kotlinx.coroutines.runBlocking { com.elvozo.app.chat.ChatGraph.repo.refreshConversations() }
        val chat = open(group.id)
        chat.send("周六见")
        waitUntil("sent") { chat.shown().any { it.content == "周六见" && it.status == MessageEntity.STATUS_SENT } }
        val sent = chat.shown().first { it.content == "周六见" }
        bobApi("POST", "/api/business/conversations/${group.id}/read", JSONObject().put("last_read_message_id", sent.serverId))

        chat.onReadCountClick(sent)
        waitUntil("read detail") {
            ShadowDialog.getLatestDialog()?.window?.decorView?.let { root -> views(root).any { it is TextView && it.text.toString() == "1人已读，1人未读" } } == true
        }
    }
}
