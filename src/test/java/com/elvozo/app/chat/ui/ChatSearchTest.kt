/*
 * Checks in-chat keyword search. Bob posts three texts and Alice opens the chat. She types a
 * keyword into the search dialog's only field, and the next dialog must list exactly the one
 * matching message, prefixed with its sender's name and a full-width colon.
 */
package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The header's search finds this chat's messages by keyword. */
class ChatSearchTest : ChatScreenSupport() {
    @Test
    fun keywordFindsTheMessage() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        listOf("早上好", "周六开奖前集合", "好的").forEachIndexed { i, text ->
            bobApi("POST", "/api/business/conversations/$cid/messages",
                JSONObject().put("content", text).put("message_type", "text").put("client_msg_id", "bob-s$i"))
        }
        signIn(alice)
        val chat = open(cid)
        // Waiting for exactly three rows makes sure all of Bob's posts have arrived before the
        // search starts.
        waitUntil("messages") { chat.shown().size == 3 }

        chat.view<View> { it.contentDescription == "搜索聊天记录" }.performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        views(ask.window!!.decorView).filterIsInstance<EditText>().single().setText("开奖")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The results must come in a new dialog. Comparing identity with ask keeps the search
        // dialog itself from passing the wait.
        waitUntil("results") { ShadowAlertDialog.getLatestAlertDialog() !== ask && (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).isShowing }
        assertEquals(listOf("Bob：周六开奖前集合"), shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).items.map { it.toString() })
    }
}
