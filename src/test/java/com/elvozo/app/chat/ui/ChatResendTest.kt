/*
 * Checks that a refused text keeps its failed mark after the chat is reopened, and can be resent
 * from it. Alice is dropped from the group on the server so her send fails, and the screen is
 * closed. She is then added back, and a new screen on the group must show the failed mark.
 * Confirming the mark's dialog must put the text on the server as Alice's and show it as sent.
 */
package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.widget.TextView
import com.elvozo.app.R
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.server.createGroup
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

/** A text the server refuses keeps its failed mark, also in the reopened chat, and is sent again from the mark. */
class ChatResendTest : ChatScreenSupport() {
    @Test
    fun failedTextIsResentFromItsMark() {
        val group = groupOfThree()
        val chat = openAsAlice(group.id)
        // The change is made under the server state's lock. While Alice is not a member, the
        // server refuses her post, and that refusal produces the failed status.
        synchronized(server.state) { group.members -= alice.id }
        chat.send("晚上好")
        waitUntil("failed") { chat.shown().any { it.content == "晚上好" && it.status == MessageEntity.STATUS_FAILED } }
        chat.finish()

        synchronized(server.state) { group.members += alice.id }
        val again = open(group.id)
        waitUntil("failed mark") { again.findView<TextView> { it.id == R.id.chat_failed && it.isShown } != null }
        again.view<TextView> { it.id == R.id.chat_failed && it.isShown }.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("sent") { serverMessages(group.id).any { it.content == "晚上好" && it.senderId == alice.id } }
        waitUntil("shown as sent") { again.shown().any { it.content == "晚上好" && it.status == MessageEntity.STATUS_SENT } }
    }
}
