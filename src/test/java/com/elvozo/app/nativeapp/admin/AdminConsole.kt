/*
 * Test helper: the console started as Android starts it, against an in-process server replacement,
 * with the account signed in the way the app stores it, and small finders for what it shows.
 */
package com.elvozo.app.nativeapp.admin

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.server.ElvozoServer
import com.elvozo.server.User
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AdminConsole {
    val server = ElvozoServer().start()
    val app = RuntimeEnvironment.getApplication()

    init { server.pointApp(app) }

    fun user(phone: String, name: String, role: String = "user"): User =
        server.state.createUser(phone, "password-$phone", name).also { it.role = role }

    /** Signs [user] in as the login screen leaves it: token, id and name in AuthStore. */
    fun signIn(user: User) = AuthStore.save(app, server.state.createSession(user), user.id, user.displayName)

    fun signInAdmin(): User = user("13900000000", "平台管理员", "system_admin").also(::signIn)

    fun start(intent: Intent = Intent(app, NativeAdminActivity::class.java)): NativeAdminActivity =
        Robolectric.buildActivity(NativeAdminActivity::class.java, intent).setup().get()

    /** The console instance that [from] opened through navigate. */
    fun opened(from: Activity): NativeAdminActivity {
        until("a console screen to open") { shadowOf(from).peekNextStartedActivity() != null }
        return start(shadowOf(from).nextStartedActivity)
    }

    /** Runs the main looper until [condition] holds (replies arrive from other threads). */
    fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Every toast shown so far (ShadowToast keeps each one's text privately). */
    fun toasts(): List<String> = shadowOf(app).shownToasts.map { toast ->
        org.robolectric.shadows.ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }.get(shadowOf(toast)).toString()
    }

    /** Signs out (AuthStore is a process singleton) and stops the server. */
    fun shutdown() {
        AuthStore.clear(app)
        server.shutdown()
    }
}

fun View.tree(): Sequence<View> = sequence {
    yield(this@tree)
    if (this@tree is ViewGroup) for (index in 0 until childCount) yieldAll(getChildAt(index).tree())
}

fun Activity.texts(): List<String> = window.decorView.tree().filterIsInstance<TextView>().map { it.text.toString() }.toList()

fun AdminConsole.shows(activity: Activity, text: String) = until("\"$text\"") { activity.texts().any { it.contains(text) } }

/** Taps the command [label]; inside the card titled [card] when given. */
fun AdminConsole.tap(activity: Activity, label: String, card: String? = null) {
    until("command $label") { activity.command(label, card) != null }
    activity.command(label, card)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

private fun Activity.command(label: String, card: String?): Button? {
    val scope = if (card == null) window.decorView else window.decorView.tree().filterIsInstance<TextView>()
        .firstOrNull { it.text.toString() == card }?.parent as? View ?: return null
    return scope.tree().filterIsInstance<Button>().firstOrNull { it.text.toString() == label }
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.views() = window!!.decorView.tree()

fun AlertDialog.type(label: String, value: String) =
    views().filterIsInstance<EditText>().first { it.contentDescription == label }.setText(value)

fun AlertDialog.choose(label: String, option: String) {
    val spinner = views().filterIsInstance<Spinner>().first { it.contentDescription == label }
    spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == option })
}

fun AlertDialog.check(label: String) { views().filterIsInstance<CheckBox>().first { it.text.toString() == label }.isChecked = true }

fun AlertDialog.press() {
    getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Answers the file picker that [activity] opened with [file]. */
fun AdminConsole.pick(activity: Activity, file: java.io.File) {
    until("file picker") { shadowOf(activity).peekNextStartedActivityForResult() != null }
    val request = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(file)))
}

fun AdminConsole.dialogWith(label: String): AlertDialog {
    until("dialog with $label") { runCatching { latestDialog().isShowing && latestDialog().views().any { it.contentDescription == label } }.getOrDefault(false) }
    return latestDialog()
}
