/*
 * Sends a group message, lets Bob mark it read, then opens its read detail. The dialog must show
 * one reader and one unread member.
 */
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
        val group = groupOfThree()
        val chat = openAsAlice(group.id)
        chat.send("周六见")
        waitUntil("sent") { chat.shown().any { it.content == "周六见" && it.status == MessageEntity.STATUS_SENT } }
        val sent = chat.shown().first { it.content == "周六见" }
        // Bob reports reading up to the sent message's server id.
        bobApi("POST", "/api/business/conversations/${group.id}/read", JSONObject().put("last_read_message_id", sent.serverId))

        chat.onReadCountClick(sent)
        waitUntil("read detail") {
            // The dialog's view tree is searched for the summary. With two recipients, Bob has
            // read and the other has not, giving 1人已读，1人未读.
            ShadowDialog.getLatestDialog()?.window?.decorView?.let { root -> views(root).any { it is TextView && it.text.toString() == "1人已读，1人未读" } } == true
        }
    }
}
