package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.ui.widget.ChatPlusPanel
import com.elvozo.server.ChatConversation
import com.elvozo.server.ChatMessage
import com.elvozo.server.ElvozoServer
import com.elvozo.server.User
import com.elvozo.server.chat
import com.elvozo.server.createGroup
import com.elvozo.server.createStoreConversation
import com.elvozo.server.openServiceTicket
import com.elvozo.server.post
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
import java.io.ByteArrayOutputStream

/**
 * CHAT: the conversation screen, signed in against the server replacement. Each job is its own
 * test class, since the chat graph lives once per process (one JVM per test class).
 */
@RunWith(RobolectricTestRunner::class)
abstract class ChatScreenSupport {
    protected val app = RuntimeEnvironment.getApplication()
    protected val server = ElvozoServer().start()
    protected val http = OkHttpClient()
    protected lateinit var alice: User
    protected lateinit var bob: User
    protected lateinit var bobToken: String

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

    protected fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            // The screen waits with delays (reception 300 ms, offline banner 1.2 s): let the clock run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5))
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out waiting for $what")
    }

    protected fun bobApi(method: String, path: String, body: JSONObject?): JSONObject {
        val request = Request.Builder().url(server.origin + path).header("Authorization", "Bearer $bobToken")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType())).build()
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()) }.getJSONObject("data")
    }

    protected fun signIn(user: User) {
        AuthStore.init(app)
        AuthStore.saveIfCurrent(app, server.state.createSession(user), user.id, user.displayName, "dual", AuthStore.identityRevision())
        ChatGraph.ensure(app)
        ChatGraph.onTokenUpdated()
    }

    /** The group "彩友群" of Alice, Bob and Carol. */
    protected fun groupOfThree(): ChatConversation =
        server.state.createGroup("彩友群", listOf(alice.id, bob.id, server.state.createUser("13800000003", "secret123", "Carol").id))

    /** Alice signed in, her conversations fetched, and the chat [cid] open with its conversation loaded. */
    protected fun openAsAlice(cid: Long): ChatActivity {
        signIn(alice)
        kotlinx.coroutines.runBlocking { ChatGraph.repo.refreshConversations() }
        return open(cid).also { chat -> waitUntil("conversation") { chat.conversation != null } }
    }

    protected fun open(cid: Long, messageId: Long? = null): ChatActivity =
        Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(app, cid, messageId)).setup().get()

    protected fun ChatActivity.shown(): List<MessageEntity> = adapter.snapshot()

    /** Long-presses a message and picks one entry of its menu. */
    protected fun ChatActivity.menu(m: MessageEntity, entry: String) {
        onMessageLongClick(recycler, m)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        dialog.clickOnItem(dialog.items.indexOf(entry))
    }

    protected fun ChatActivity.send(text: String) {
        inputBar.edit.setText(text)
        inputBar.sendButton.performClick()
    }

    /** Bob posts a 40×30 PNG of one colour into the conversation. */
    protected fun bobSendsImage(cid: Long, color: Int, clientMsgId: String) {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        synchronized(server.state) {
            val attachment = server.state.newId("attachment")
            server.state.chat.attachments[attachment] = Triple("image/png", png, null)
            val m = ChatMessage(server.state.newId("message"), cid, bob.id, "image", "", clientMsgId, null, server.state.now())
            m.attachmentId = attachment
            m.metadata.put("mime", "image/png").put("size", png.size).put("width", 40).put("height", 30)
            server.post(server.state.chat.conversations.getValue(cid), m)
        }
    }

    protected fun serverMessages(cid: Long) = synchronized(server.state) { server.state.chat.messages.filter { it.conversationId == cid } }

    /** The first view of the screen that matches [test], or null. */
    protected inline fun <reified T : View> ChatActivity.findView(crossinline test: (T) -> Boolean): T? =
        views(window.decorView).firstOrNull { it is T && test(it) } as T?

    protected fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    protected inline fun <reified T : View> ChatActivity.view(crossinline test: (T) -> Boolean): T = findView(test) ?: error("no such view")

    /** Opens the "+" panel and taps its item [label], turning the panel's pages until it is there. */
    protected fun ChatActivity.plusItem(label: String) {
        waitUntil("conversation") { conversation != null }
        view<View> { it.contentDescription == "更多" }.performClick()
        val pages = view<RecyclerView> { it.parent is ChatPlusPanel }
        val root = window.decorView
        var item: TextView? = null
        // Each conversation update sets the panel's items again and turns it back to its first page, so each page is
        // laid out and searched at once, and the search is repeated until no update came between.
        waitUntil("plus item $label") {
            item = (0 until pages.adapter!!.itemCount).firstNotNullOfOrNull { page ->
                pages.scrollToPosition(page)
                root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
                root.layout(root.left, root.top, root.right, root.bottom)
                findView<TextView> { it.text == label && it.isShown }
            }
            item != null
        }
        (item!!.parent as View).performClick()
    }

    /** Runs [action] and waits for the alert dialog it opens. */
    protected fun dialogAfter(action: () -> Unit): AlertDialog {
        val previous = ShadowAlertDialog.getLatestAlertDialog()
        action()
        waitUntil("dialog") { ShadowAlertDialog.getLatestAlertDialog().let { it !== previous && it?.isShowing == true } }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }
}
