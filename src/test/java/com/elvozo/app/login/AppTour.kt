/*
 * Drives the app from the launcher to the login screen, signs in a seeded user through the real
 * form, and renders each reached screen's decor view into a PNG file. Waits are loose on purpose:
 * the login loop ends at its deadline without failing, and a home screen that throws while opening
 * is only printed. The finally block clears the saved session and ChatGraph's token state and
 * stops the server, so later tests in the same process start signed out.
 */
package com.elvozo.app.login

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.EditText
import com.elvozo.app.LauncherActivity
import com.elvozo.app.R
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.server.ElvozoServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a check: runs the app from its start (ChatApp, LauncherActivity) against the server
 * replacement, signs in and saves a picture of each screen it reaches to target/screens/.
 * Run: mvn -B -o test -Dtest=AppTour -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi", instrumentedPackages = ["com.tencent.mm.opensdk"])
class AppTour {
    /**
     * Resolved from user.dir two levels up and normalized; the !! throws if that property is not
     * set.
     */
    private val screens = File(System.getProperty("user.dir")!!, "../../target/screens").normalize()

    @Test fun tour() {
        val server = ElvozoServer().start()
        try {
            server.pointApp(RuntimeEnvironment.getApplication())
            server.state.createUser("13800000001", "secret-pass", "小王")
            // With no saved session, the launcher is expected to start the login screen; the cast
            // fails if it starts something else.
            val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            val login = open(shadowOf(launcher).nextStartedActivity) as NativeLoginActivity
            save(login, "1-login")
            login.findViewById<EditText>(R.id.login_username)!!.setText("13800000001")
            login.findViewById<EditText>(R.id.login_password)!!.setText("secret-pass")
            login.findViewById<android.view.View>(R.id.login_login_button)!!.performClick()
            // Unlike the checking tests, this loop stops after 10 seconds without throwing, and
            // the tour goes on with whatever activity login started.
            val end = System.currentTimeMillis() + 10_000
            while (!login.isFinishing && System.currentTimeMillis() < end) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            val home = shadowOf(login).nextStartedActivity
            // The tour goes as far as the app gets; a screen that cannot open yet ends it.
            val screen = runCatching { open(home) }
                .onFailure { println("tour ends at ${home.component?.className}: $it") }.getOrNull()
            if (screen != null) save(screen, "2-home")
        } finally {
            AuthStore.clear(RuntimeEnvironment.getApplication())
            ChatGraph.onTokenCleared()
            server.shutdown()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun save(activity: Activity, name: String) {
        // Idling first lets pending layout and drawing run; the bitmap takes the decor view's
        // size, which follows the qualifiers in @Config.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        screens.mkdirs()
        File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${File(screens, "$name.png")}")
    }
}
