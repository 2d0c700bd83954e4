/*
 * Exercises sending, quoting and recalling texts between Bob and Alice in a direct chat. A blank
 * input must not post. A reply chosen from a message's menu must carry the quoted id and show
 * Bob's text above it. Recalling the reply must swap it for a notice row on screen and mark it as
 * recalled in what Bob fetches.
 */
package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.TextView
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.server.ElvozoServer
import com.elvozo.server.User
import com.elvozo.server.chat
import com.elvozo.server.createGroup
import com.elvozo.server.createStoreConversation
import com.elvozo.server.openServiceTicket
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

class ChatTextReplyRecallTest : ChatScreenSupport() {
    @Test
    fun textReplyAndRecallBetweenTwoUsers() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        val hello = bobApi("POST", "/api/business/conversations/$cid/messages",
            JSONObject().put("content", "你好").put("message_type", "text").put("client_msg_id", "bob-1")).getLong("id")
        signIn(alice)
        val chat = open(cid)
        waitUntil("Bob's message") { chat.shown().any { it.content == "你好" } }

        chat.send("   ")
        // Only Bob's greeting may be on the server after the blank send.
        assertEquals("a blank text is not sent", 1, serverMessages(cid).size)

        // Choosing the quote entry makes that message the target of the next send, which is why
        // the reply's replyTo must equal hello.
        chat.menu(chat.shown().first { it.serverId == hello }, "引用")
        chat.send("收到")
        waitUntil("reply on the server") { serverMessages(cid).any { it.content == "收到" } }
        val reply = serverMessages(cid).first { it.content == "收到" }
        assertEquals(hello, reply.replyTo)
        assertEquals(alice.id, reply.senderId)
        waitUntil("reply delivered") { chat.shown().any { it.serverId == reply.id && it.status == MessageEntity.STATUS_SENT } }
        // The quote shows as one TextView: the sender's name, a full-width colon, then the quoted
        // text.
        waitUntil("the reply quotes Bob") { chat.findView<TextView> { it.isShown && it.text == "Bob：你好" } != null }

        chat.menu(chat.shown().first { it.serverId == reply.id }, "撤回")
        // A recalled message turns into a notice row in the list.
        waitUntil("recalled on the screen") { chat.shown().none { it.serverId == reply.id } && chat.adapter.indexByServerId(reply.id) > 0 }
        // Bob fetches the newest 30 messages, which must still include the recalled reply.
        val bobSees = bobApi("GET", "/api/business/conversations/$cid/messages?limit=30", null).getJSONArray("messages")
        val recalled = (0 until bobSees.length()).map { bobSees.getJSONObject(it) }.first { it.getLong("id") == reply.id }
        // Either flag passes: recalled set to true, or a non-null recalled_by. The whole JSON
        // object is the failure message.
        assertTrue(recalled.toString(), recalled.optBoolean("recalled") || !recalled.isNull("recalled_by"))
    }
}
