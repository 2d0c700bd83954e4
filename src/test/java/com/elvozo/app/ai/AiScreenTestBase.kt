/*
 * Base class for Robolectric screen tests. Each test instance starts its own server. Before each
 * test it points the app at that server and saves a session for a new user. After each test it
 * clears any stored token and shuts the server down. Subclasses poll with until and walk view
 * trees with all.
 */
package com.elvozo.app.ai

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.server.ElvozoServer
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An AI screen test against the server replacement, with Alice signed in. */
abstract class AiScreenTestBase {
    protected val server = ElvozoServer().start()
    protected val app = RuntimeEnvironment.getApplication()

    @Before fun signIn() {
        server.pointApp(app)
        val user = server.state.createUser("13800000001", "secret123", "Alice")
        AuthStore.save(app, server.state.createSession(user), user.id, user.displayName)
    }

    @After fun stop() {
        // The clearing runs only while a token is still stored, so a test that already signed out
        // skips it.
        if (AuthStore.token() != null) { AuthStore.clear(app); ChatGraph.onTokenCleared() }
        server.shutdown()
    }

    protected fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            // The deadline is checked before each sleep, so a condition that never holds fails
            // about 15 seconds after the first call.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            // Idling the main looper after each sleep lets posted work run before done is checked
            // again.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    protected fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
}
