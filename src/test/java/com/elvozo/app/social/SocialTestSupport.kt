package com.elvozo.app.social

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.server.ElvozoServer
import com.elvozo.server.User
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Signing in against the server replacement and finding the code-built views of the social screens. */
object SocialTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * One server for the whole test class: ChatGraph keeps the first test's context, whose
     * server_url setting then stays pointed at this server.
     */
    val server: ElvozoServer by lazy { ElvozoServer().start() }
    private var phones = 0

    /** A new account of the server, with password secret123. */
    fun person(name: String): User = server.state.createUser("138%08d".format(++phones), "secret123", name)

    /** Signs in as the login screen does: save the session, then tell ChatGraph. */
    fun signIn(user: User) {
        if (AuthStore.token() != null) signOut()
        AuthStore.init(app)
        val token = server.state.createSession(user)
        assertTrue(AuthStore.saveIfCurrent(app, token, user.id, user.displayName, "dual", AuthStore.identityRevision()).accepted)
        ChatGraph.ensure(app)
        ChatGraph.onTokenUpdated()
    }

    fun signOut() {
        AuthStore.clear(app)
        ChatGraph.onTokenCleared()
    }

    /** Runs the main looper until [done] holds (the screens' coroutines resume there). */
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what (last toast: ${ShadowToast.getTextOfLatestToast()})")
            Thread.sleep(5)
        }
    }

    fun View.tree(): List<View> =
        if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).tree() } else listOf(this)

    /** The window that is on top: the latest showing dialog, else the activity. */
    fun Activity.top(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: window.decorView

    fun Activity.find(text: String): View? =
        top().tree().firstOrNull { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }

    fun Activity.has(text: String) = find(text) != null

    /** Clicks the first view showing [text] that, or whose nearest ancestor, handles clicks. */
    fun Activity.click(text: String) {
        val target = top().tree().filter { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }
            .firstNotNullOfOrNull { found -> generateSequence(found) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }
            ?: throw AssertionError("no clickable \"$text\"")
        target.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun Activity.texts(): List<String> = top().tree().mapNotNull { (it as? TextView)?.text?.toString() }
}
