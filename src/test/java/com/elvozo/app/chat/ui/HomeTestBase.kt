/*
 * Base for home-screen tests. Each test gets a freshly started in-process server pointed at the
 * app, a validated network and two users. openHome saves alice's session, primes ChatGraph, then
 * goes through LauncherActivity to build ConversationListActivity, keeping its controller for
 * later lifecycle steps. until pumps the main looper while polling a condition, and the
 * subclasses' asynchronous checks rely on it. The other helpers seed chat data straight into
 * server state and find views by walking the decor view tree.
 */
package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvozo.app.LauncherActivity
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.ui.adapter.ConversationAdapter
import com.elvozo.server.ChatConversation
import com.elvozo.server.ChatMessage
import com.elvozo.server.ElvozoServer
import com.elvozo.server.User
import com.elvozo.server.chat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The home screen, opened from LauncherActivity signed in against the server replacement. ChatGraph
 * lives as long as the JVM and the next server hands out the same ids, so each subclass holds one test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
abstract class HomeTestBase {
    protected val app = RuntimeEnvironment.getApplication()
    /**
     * The server starts when the instance is built, before setUp runs, so each test has its own.
     */
    protected val server = ElvozoServer().start()
    protected lateinit var alice: User
    protected lateinit var bob: User
    protected lateinit var homeController: ActivityController<ConversationListActivity>

    @Before fun setUp() {
        server.pointApp(app)
        // A validated network, as ChatGraph requires before it opens the socket.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        alice = server.state.createUser("13800000001", "secret123", "Alice")
        bob = server.state.createUser("13800000002", "secret123", "Bob")
    }

    @After fun tearDown() {
        // Only acts when a session remains. ChatGraph is told the token is gone, so its JVM-wide
        // state does not carry the old session into the next test.
        if (AuthStore.token() != null) { AuthStore.clear(app); ChatGraph.onTokenCleared() }
        server.shutdown()
    }

    /**
     * Polls done about every 5 ms for up to 15 seconds, idling the main looper between polls so
     * that posted callbacks run. On timeout it fails with the latest toast text, to show what the
     * app last reported.
     */
    protected fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what (last toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()})" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** A message from [from] in [cid], [minutesAgo] minutes old. */
    protected fun say(cid: Long, from: User, text: String, minutesAgo: Long) {
        // For example, minutesAgo 3 gives a time 180 000 ms before now. updatedAt moves to the
        // same time, so the list order follows this message.
        val at = System.currentTimeMillis() - minutesAgo * 60_000
        val conv = server.state.chat.conversations.getValue(cid)
        // The client message id is built from the text as "c-" plus text.
        server.state.chat.messages += ChatMessage(server.state.newId("message"), cid, from.id, "text", text, "c-$text", null, at)
        conv.updatedAt = at
    }

    /**
     * Creates a direct conversation only in server state, with both users as members, and returns
     * its id.
     */
    protected fun direct(a: User, b: User): Long =
        ChatConversation(server.state.newId("conversation"), "direct", "", server.state.now()).also {
            it.members += listOf(a.id, b.id); server.state.chat.conversations[it.id] = it
        }.id

    /** Signs in as the login screen does, then starts the app from its launcher. */
    protected fun openHome(intentExtras: Intent.() -> Unit = {}): ConversationListActivity {
        AuthStore.init(app)
        // The save is passed the current identity revision, so it matches the store's state at
        // this moment.
        AuthStore.saveIfCurrent(app, server.state.createSession(alice), alice.id, "Alice", "dual", AuthStore.identityRevision())
        ChatGraph.ensure(app)
        ChatGraph.onTokenUpdated()
        // The launcher finishes in onCreate, so Android never resumes it.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).create().get()
        // intentExtras lets a test add extras to the home intent before the home screen is built.
        val next = shadowOf(launcher).nextStartedActivity.apply(intentExtras)
        assertEquals(ConversationListActivity::class.java.name, next.component?.className)
        // The controller is kept in homeController so tests can later drive focus, pause and stop.
        return Robolectric.buildActivity(ConversationListActivity::class.java, next).also { homeController = it }.setup().get()
    }

    protected fun ConversationListActivity.list() = window.decorView.find<RecyclerView>()
    protected fun ConversationListActivity.titles() = (list().adapter as ConversationAdapter).snapshot.conversations.map { it.title }
    protected fun ConversationListActivity.row(title: String): View {
        // An exact layout 100 000 pixels tall makes the RecyclerView bind every row at once, so
        // rows past the screen can still be found by content description.
        list().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY))
        list().layout(0, 0, 1080, 100_000)
        return (0 until list().childCount).map { list().getChildAt(it) }.first { it.contentDescription == title }
    }
    protected fun ConversationListActivity.header(label: String) =
        window.decorView.all().filterIsInstance<TextView>().first { it.text.toString() == label }
    protected fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * Waits until the newest AlertDialog has this title. The safe cast covers there being no
     * dialog yet or one that is not an AlertDialog.
     */
    protected fun dialogTitled(title: String) = until(title) { (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.let { shadowOf(it).title } == title }
    protected fun ConversationListActivity.actions(title: String, item: Int) {
        row(title).performLongClick()
        dialogTitled(title)
        shadowOf(latestDialog()).clickOnItem(item)
    }

    protected inline fun <reified T : View> View.find(): T = all().filterIsInstance<T>().first()
    /**
     * A pre-order, depth-first list of this view and all its descendants.
     */
    protected fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
}
