/*
 * Runs the chat core end to end against a local server on a real looper. The first test signs in
 * through AuthStore and ChatGraph, then follows one conversation through several steps: initial
 * sync into Room, a live socket message, a notification, and sign-out after the server revokes the
 * session. The second test builds its own repository and SyncCoordinator over an in-memory
 * database, without ChatGraph. It checks cursor paging and that a failed send is resent. Bob acts
 * only through HTTP calls, so every change he makes reaches the app the way a second device's
 * change would.
 */
package com.elvozo.app.chat

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.room.Room
import com.elvozo.app.chat.data.ChatDatabase
import com.elvozo.app.chat.data.ChatRepository
import com.elvozo.app.chat.data.SyncCoordinator
import com.elvozo.app.chat.net.ChatApi
import com.elvozo.app.chat.net.SessionRevocationNotice
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.server.ChatMessage
import com.elvozo.server.ElvozoServer
import com.elvozo.server.chat
import com.elvozo.server.createGroup
import com.elvozo.server.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The chat core as the app joins it: ChatGraph signed in against the server replacement. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatCoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A new server starts for each test instance, and tearDown shuts it down again.
     */
    private val server = ElvozoServer().start()
    private val http = OkHttpClient()
    private lateinit var alice: User
    private lateinit var bob: User

    @Before
    fun setUp() {
        server.pointApp(app)
        alice = server.state.createUser("13800000001", "secret123", "Alice")
        bob = server.state.createUser("13800000002", "secret123", "Bob")
        // The permission is granted so the app can post the notification that the first test waits
        // for in the shadow NotificationManager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A validated network, as ChatGraph requires before it opens the socket.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun tearDown() {
        // ChatGraph is told about the cleared token only when a session is still stored, so a test
        // that already signed out skips it.
        if (AuthStore.token() != null) { AuthStore.clear(app); ChatGraph.onTokenCleared() }
        server.shutdown()
    }

    /** Runs the main looper until [done] holds (the app's coroutines resume there). */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            // The looper is idled before each check, so work already posted is seen without a
            // sleep. The loop gives up with an AssertionError that names what it was waiting for.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(2)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Another user of the server, through its HTTP API. */
    private fun api(token: String, method: String, path: String, body: JSONObject?): JSONObject {
        val request = Request.Builder().url(server.origin + path).header("Authorization", "Bearer $token")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType())).build()
        // Each call blocks on the response. It returns the body's "data" object, and a response
        // without a body throws.
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()) }.getJSONObject("data")
    }

    /** Signs in as the login screen does: save the session, then tell ChatGraph. */
    private fun signIn(user: User) {
        val token = server.state.createSession(user)
        AuthStore.init(app)
        // The save must be accepted against the current identity revision. ensure runs before
        // onTokenUpdated so the graph exists when the new token is announced.
        assertTrue(AuthStore.saveIfCurrent(app, token, user.id, user.displayName, "dual", AuthStore.identityRevision()).accepted)
        ChatGraph.ensure(app)
        ChatGraph.onTokenUpdated()
    }

    /**
     * runBlocking is used because the DAO lookup is a suspend call made from the test thread.
     */
    private fun stored(serverId: Long): MessageEntity? = runBlocking { ChatGraph.repo.msgDao.byServerId(serverId) }

    @Test
    fun signedInChatSyncsReceivesAndNotifiesThenSignsOutOnExpiry() {
        // Bob creates the direct conversation and posts the first message before Alice signs in,
        // so that message can only reach Alice's device through sync.
        val bobToken = server.state.createSession(bob)
        val cid = api(bobToken, "POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        fun bobSays(text: String) = api(bobToken, "POST", "/api/business/conversations/$cid/messages",
            JSONObject().put("content", text).put("message_type", "text").put("client_msg_id", "bob-$text")).getLong("id")
        val early = bobSays("早上好")

        signIn(alice)
        waitUntil("socket ready") { ChatGraph.repo.connectionState.value }
        waitUntil("sync into Room") { stored(early) != null }
        assertEquals("早上好", stored(early)!!.content)
        // The direct conversation's title is expected to be the other member's display name.
        waitUntil("conversation list") { runBlocking { ChatGraph.repo.convDao.get(cid) }?.title == "Bob" }
        val events = java.util.concurrent.CopyOnWriteArrayList<ChatRepository.Event>()
        // The collector starts only after the initial sync, so it records only later events. A
        // CopyOnWriteArrayList is used because the collector appends while waitUntil reads the
        // list.
        CoroutineScope(Dispatchers.Unconfined).launch { ChatGraph.repo.events.collect { events += it } }

        val live = bobSays("在吗？")
        waitUntil("live message") { stored(live) != null }
        val nm = app.getSystemService(NotificationManager::class.java)
        waitUntil("notification") { shadowOf(nm).allNotifications.isNotEmpty() }
        // single() requires exactly one notification, for the live message. The early message that
        // came in by sync must not have posted one.
        val shown = shadowOf(nm).allNotifications.single()
        assertEquals("Bob", shown.extras.getString("android.title"))
        assertEquals("在吗？", shown.extras.getString("android.text"))
        // The unread count is 2 because both of Bob's messages, the synced one and the live one,
        // are unread.
        assertEquals(2, runBlocking { ChatGraph.repo.convDao.get(cid) }!!.unreadCount)

        // The session is replaced elsewhere: the next call gets 401 and the app signs out.
        server.state.revokeSessions(alice.id)
        // kick starts a sync whose request carries the revoked token.
        ChatGraph.sync.kick()
        waitUntil("sign-out") { ChatRepository.Event.AuthExpired in events }
        assertNull(AuthStore.token())
        // take returns the notice left by the forced sign-out.
        assertEquals("账号已在其他设备登录，请重新登录", SessionRevocationNotice.take())
        waitUntil("socket closed") { !ChatGraph.repo.connectionState.value }
    }

    /** The core's own rules, on a repository over a fresh database: the sync cursor and the outbox. */
    @Test
    fun syncPagesFromTheCursorAndAFailedSendIsResentOnce() {
        // The group starts with Bob only. The 201 seeded messages are written straight into server
        // state before Alice is added.
        val group = server.state.createGroup("彩友群", listOf(bob.id))
        repeat(201) { i ->
            server.state.chat.messages += ChatMessage(server.state.newId("message"), group.id, bob.id, "text", "第${i}条", "seed-$i", null, server.state.now())
        }
        group.members += alice.id
        AuthStore.init(app)
        AuthStore.saveIfCurrent(app, server.state.createSession(alice), alice.id, "Alice", "dual", AuthStore.identityRevision())
        // This is a separate database and repository, so ChatGraph's own state plays no part in
        // this test.
        val db = Room.inMemoryDatabaseBuilder(app, ChatDatabase::class.java).build()
        val api = ChatApi(app)
        val repo = ChatRepository(db, api)
        val sync = SyncCoordinator(api, repo, db.syncStateDao())

        // Two pages (200 + 1) in one run; the cursor is the last id, and the next run takes only what is newer.
        sync.kick()
        val last = server.state.chat.messages.last().id
        waitUntil("first sync") { runBlocking { db.conversationDao().get(group.id) } != null }
        assertEquals(last, runBlocking { db.syncStateDao().get() }!!.lastSyncedMessageId)
        // Getting 201 rows after one kick shows that both pages were fetched in a single run.
        assertEquals(201, runBlocking { db.messageDao().allIn(group.id) }.size)
        server.state.chat.messages += ChatMessage(server.state.newId("message"), group.id, bob.id, "text", "新消息", "seed-new", null, server.state.now())
        // Dropping seed-0 on the server while expecting 202 local rows (201 plus the new message)
        // shows that a later run keeps rows the server no longer returns.
        server.state.chat.messages.removeAll { it.clientMsgId == "seed-0" }
        // kick() is ignored while a run is still going, so it is repeated until the next run has started.
        waitUntil("second sync") { sync.kick(); runBlocking { db.syncStateDao().get()?.lastSyncedMessageId } == last + 1 }
        waitUntil("second refresh") { runBlocking { db.conversationDao().get(group.id) }?.lastMessagePreview == "新消息" }
        assertEquals(202, runBlocking { db.messageDao().allIn(group.id) }.size)

        // A send the server refuses stays as a failed row; resending delivers it once, under the same row.
        group.members -= alice.id
        val localId = runBlocking { repo.sendText(group.id, "补发的消息", null) }
        waitUntil("failed send") { runBlocking { db.messageDao().byLocalId(localId) }?.status == MessageEntity.STATUS_FAILED }
        group.members += alice.id
        runBlocking { repo.resend(localId) }
        waitUntil("resent") { runBlocking { db.messageDao().byLocalId(localId) }?.serverId != null }
        // Exactly one server copy shows that the resend was delivered once and not duplicated.
        assertEquals(1, server.state.chat.messages.count { it.content == "补发的消息" })
        assertEquals(MessageEntity.STATUS_SENT, runBlocking { db.messageDao().byLocalId(localId) }!!.status)
        db.close()
    }
}
