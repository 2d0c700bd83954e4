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

/** CHAT: the conversation screen, signed in against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ElvozoServer().start()
    private val http = OkHttpClient()
    private lateinit var alice: User
    private lateinit var bob: User
    private lateinit var bobToken: String

    @Before fun setUp() {
        server.pointApp(app)
        alice = server.state.createUser("13800000001", "secret123", "Alice")
        bob = server.state.createUser("13800000002", "secret123", "Bob")
        bobToken = server.state.createSession(bob)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After fun tearDown() {
        if (AuthStore.token() != null) { AuthStore.clear(app); ChatGraph.onTokenCleared() }
        server.shutdown()
    }

    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun bobApi(method: String, path: String, body: JSONObject?): JSONObject {
        val request = Request.Builder().url(server.origin + path).header("Authorization", "Bearer $bobToken")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType())).build()
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()) }.getJSONObject("data")
    }

    private fun signIn(user: User) {
        AuthStore.init(app)
        AuthStore.saveIfCurrent(app, server.state.createSession(user), user.id, user.displayName, "dual", AuthStore.identityRevision())
        ChatGraph.ensure(app)
        ChatGraph.onTokenUpdated()
    }

    private fun open(cid: Long, messageId: Long? = null): ChatActivity =
        Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(app, cid, messageId)).setup().get()

    private fun ChatActivity.shown(): List<MessageEntity> = adapter.snapshot()

    /** Long-presses a message and picks one entry of its menu. */
    private fun ChatActivity.menu(m: MessageEntity, entry: String) {
        onMessageLongClick(recycler, m)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        dialog.clickOnItem(dialog.items.indexOf(entry))
    }

    private fun ChatActivity.send(text: String) {
        inputBar.edit.setText(text)
        inputBar.sendButton.performClick()
    }

    private fun serverMessages(cid: Long) = synchronized(server.state) { server.state.chat.messages.filter { it.conversationId == cid } }

    @Test
    fun textReplyAndRecallBetweenTwoUsers() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        val hello = bobApi("POST", "/api/business/conversations/$cid/messages",
            JSONObject().put("content", "你好").put("message_type", "text").put("client_msg_id", "bob-1")).getLong("id")
        signIn(alice)
        val chat = open(cid)
        waitUntil("Bob's message") { chat.shown().any { it.content == "你好" } }

        chat.send("   ")
        assertEquals("a blank text is not sent", 1, serverMessages(cid).size)

        chat.menu(chat.shown().first { it.serverId == hello }, "引用")
        chat.send("收到")
        waitUntil("reply on the server") { serverMessages(cid).any { it.content == "收到" } }
        val reply = serverMessages(cid).first { it.content == "收到" }
        assertEquals(hello, reply.replyTo)
        assertEquals(alice.id, reply.senderId)
        waitUntil("reply delivered") { chat.shown().any { it.serverId == reply.id && it.status == MessageEntity.STATUS_SENT } }

        chat.menu(chat.shown().first { it.serverId == reply.id }, "撤回")
        // A recalled message turns into a notice row in the list.
        waitUntil("recalled on the screen") { chat.shown().none { it.serverId == reply.id } && chat.adapter.indexByServerId(reply.id) > 0 }
        val bobSees = bobApi("GET", "/api/business/conversations/$cid/messages?limit=30", null).getJSONArray("messages")
        val recalled = (0 until bobSees.length()).map { bobSees.getJSONObject(it) }.first { it.getLong("id") == reply.id }
        assertTrue(recalled.toString(), recalled.optBoolean("recalled") || !recalled.isNull("recalled_by"))
    }
}
