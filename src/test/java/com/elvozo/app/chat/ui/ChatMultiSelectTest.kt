/*
 * Enters multi-select on one of Alice's two sent messages and adds the other. It recalls both in
 * one confirmed action and checks that the server marks both as recalled by Alice. It then deletes
 * Bob's message from its menu and checks that the message disappears from the screen and the local
 * database but stays on the server.
 */
package com.elvozo.app.chat.ui

import android.app.AlertDialog
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.server.chat
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Multi-select: recall the selected messages at once, delete one on this phone only. */
class ChatMultiSelectTest : ChatScreenSupport() {
    @Test
    fun batchRecallAndLocalDelete() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        val bobs = bobApi("POST", "/api/business/conversations/$cid/messages",
            JSONObject().put("content", "收到了吗").put("message_type", "text").put("client_msg_id", "bob-m1")).getLong("id")
        signIn(alice)
        val chat = open(cid)
        // The test waits until both messages are sent before selecting, since it needs server-side
        // messages to recall.
        listOf("一", "二").forEach { chat.send(it) }
        waitUntil("both sent") { chat.shown().count { it.senderId == alice.id && it.status == MessageEntity.STATUS_SENT } == 2 }
        // Destructuring takes Alice's two messages in display order. Exactly the first two are
        // used.
        val (one, two) = chat.shown().filter { it.senderId == alice.id }

        // 多选 enters multi-select with this message selected. Toggling the second brings the count
        // to 2.
        chat.menu(one, "多选")
        chat.onMultiToggle(two)
        assertEquals(2, chat.adapter.selectedCount())
        chat.view<android.widget.TextView> { it.text == "撤回" && it.isShown }.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("both recalled on the server") { serverMessages(cid).count { it.recalledBy == alice.id } == 2 }
        waitUntil("multi-select left") { !chat.adapter.multiSelect }

        chat.menu(chat.shown().first { it.serverId == bobs }, "删除")
        waitUntil("gone from the screen") { chat.shown().none { it.serverId == bobs } }
        assertNull(runBlocking { ChatGraph.repo.msgDao.byServerId(bobs) })
        // single with the id asserts that the message still exists on the server exactly once.
        assertNotNull("still on the server", serverMessages(cid).single { it.id == bobs })
    }
}
