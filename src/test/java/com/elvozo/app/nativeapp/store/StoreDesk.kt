/*
 * Test helper: the server replacement in-process, a store owner signed in as the login screen
 * leaves it, screens started from the intents the program starts them with, and finders for what
 * they show.
 */
package com.elvozo.app.nativeapp.store

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.server.ElvozoServer
import com.elvozo.server.Store
import com.elvozo.server.User
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StoreDesk {
    val server = ElvozoServer().start()
    val app = RuntimeEnvironment.getApplication()
    val owner: User = server.state.createUser("13800000001", "password-1", "王店主")
    val store: Store = server.state.createStore(owner.id, "幸运彩票站")

    init { server.pointApp(app); signIn(owner) }

    fun signIn(user: User) = AuthStore.save(app, server.state.createSession(user), user.id, user.displayName)

    fun <T : Activity> start(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

    /** The activity [from] started, built from the intent it started it with. */
    fun <T : Activity> opened(from: Activity, type: Class<T>): T {
        until("a screen to open") { shadowOf(from).peekNextStartedActivity() != null }
        return start(type, shadowOf(from).nextStartedActivity)
    }

    /** Runs the main looper until [condition] holds (replies arrive from other threads). */
    fun until(what: String, condition: () -> Boolean) = until({ what }, condition)

    private fun until(what: () -> String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for ${what()}")
            Thread.sleep(10)
        }
    }

    fun shows(root: View, text: String) = until({ "\"$text\" among ${root.texts()}" }) { root.texts().any { it.contains(text) } }

    fun tap(root: View, label: String) {
        until("$label") { root.tree().any { it is TextView && it.text.toString() == label || it.contentDescription == label } }
        root.tree().first { it is TextView && it.text.toString() == label || it.contentDescription == label }.performClick()
    }

    /** Every toast shown so far (ShadowToast keeps each one's text privately). */
    fun toasts(): List<String> = shadowOf(app).shownToasts.map { toast ->
        org.robolectric.shadows.ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }.get(shadowOf(toast)).toString()
    }

    fun type(root: View, description: String, text: String) {
        until("field $description") { root.tree().any { it is EditText && it.contentDescription == description } }
        (root.tree().first { it is EditText && it.contentDescription == description } as EditText).setText(text)
    }

    fun shutdown() {
        AuthStore.clear(app)
        server.shutdown()
    }
}

fun View.tree(): Sequence<View> = sequence {
    yield(this@tree)
    if (this@tree is ViewGroup) for (index in 0 until childCount) yieldAll(getChildAt(index).tree())
}

fun View.texts(): List<String> = tree().filterIsInstance<TextView>().map { it.text.toString() }.toList()

val Activity.root: View get() = window.decorView
