package com.elvozo.app.nativeapp.calc

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.server.ElvozoServer
import com.elvozo.server.User
import org.robolectric.Shadows.shadowOf

/** Shared steps of the calculator tests: the server replacement, a signed-in account, view lookups. */
object CalcTestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun startServer(): ElvozoServer = ElvozoServer().start().also { it.pointApp(context) }

    /** Signs [user] in on the server replacement and stores the session as the app does after login. */
    fun signIn(server: ElvozoServer, user: User) {
        AuthStore.save(context, server.state.createSession(user), user.id, user.displayName, user.lotteryVersion)
    }

    /** Runs the main looper until [done] holds (background engine work finishes on its own threads). */
    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun views(activity: Activity): List<View> = views(activity.window.decorView)

    fun views(root: View): List<View> {
        val out = ArrayList<View>()
        fun walk(view: View) {
            out += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun text(activity: Activity): String =
        views(activity).filterIsInstance<TextView>().filter { it !is EditText }.joinToString("\n") { it.text.toString() }

    fun click(activity: Activity, label: String) = clickIn(activity.window.decorView, label)

    fun clickIn(root: View, label: String) {
        views(root).first { (it as? TextView)?.text?.toString() == label && it.isShown }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(activity: Activity, hint: String, value: String) {
        views(activity).filterIsInstance<EditText>().first { it.hint?.toString()?.startsWith(hint) == true }.setText(value)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun choose(activity: Activity, name: String, item: String) {
        val spinner = views(activity).filterIsInstance<Spinner>().first { it.contentDescription == name }
        val index = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == item }
        spinner.setSelection(index)
        // The user's pick, as the spinner reports it once laid out.
        spinner.onItemSelectedListener?.onItemSelected(spinner, null, index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }
}
