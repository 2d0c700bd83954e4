/*
 * Tests AppTheme against the app's colour resources and its stored choice. The first test checks
 * each mode's palette against the app_theme colours named by mode key and token. The second
 * restyles live views through the appearance dialog, then initializes again to read the choice
 * back. The third picks a theme as a guest, signs in on a fresh server, and polls until sync
 * reports success and the account preferences hold the theme.
 */
package com.elvozo.app.theme

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.elvozo.app.R
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.server.ElvozoServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppThemeTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Depth-first search for the first view whose content description equals the text, or null if
     * none does.
     */
    private fun find(view: View, description: String): View? =
        if (view.contentDescription == description) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), description) } }

    @Test
    fun startsOnShippedAssetsWhoseColoursMatchTheResources() {
        AppTheme.initialize(app)
        AppThemeMode.entries.forEach { mode ->
            val palette = AppTheme.palette(mode)
            listOf("page" to palette.page, "text" to palette.text, "primary" to palette.primary, "onswitch" to palette.onSwitch).forEach { (token, color) ->
                val id = R.color::class.java.getField("app_theme_${mode.key}_$token").getInt(null)
                assertEquals("${mode.key} $token", color, app.getColor(id))
            }
        }
    }

    @Test
    fun appearanceScreenRestylesAnOpenScreenAndTheChoiceSurvivesARestart() {
        AppTheme.initialize(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Views bound through appTextColor and appControlTheme follow later theme changes without
        // being rebuilt, as the navy checks below show.
        val label = TextView(activity).apply { appTextColor { AppColors.text } }
        val button = Button(activity).apply { appControlTheme() }
        activity.setContentView(LinearLayout(activity).apply { addView(label); addView(button) })
        assertEquals(AppTheme.palette(AppThemeMode.ORIGINAL).text, label.currentTextColor)

        val dialog = AppAppearanceUi.show(activity)
        find(dialog.window!!.decorView, "海洋蓝主题")!!.performClick()
        // Runs anything posted to the main looper so the restyling lands before colours are read.
        shadowOf(Looper.getMainLooper()).idle()

        val navy = AppTheme.palette(AppThemeMode.NAVY)
        assertEquals(navy.text, label.currentTextColor)
        assertEquals(navy.text, button.currentTextColor)
        assertEquals(navy.page, activity.window.statusBarColor)

        // A second initialize reads the stored choice back, as a restart would.
        AppTheme.initialize(app)
        assertEquals(AppThemeMode.NAVY, AppTheme.appearanceProfile().default)
        assertEquals(AppThemeMode.NAVY, AppTheme.colors(activity).mode)
    }

    @Test
    fun aGuestChoiceIsSentToTheAccountPreferencesAfterLogin() {
        val server = ElvozoServer().start()
        try {
            server.pointApp(app)
            AppTheme.initialize(app)
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            find(AppAppearanceUi.show(activity).window!!.decorView, "暖杏金主题")!!.performClick()
            val user = server.state.createUser("13800000001", "secret", "配色用户")
            AuthStore.save(app, server.state.createSession(user), user.id, user.displayName)

            AppTheme.sync()
            val deadline = System.currentTimeMillis() + 10_000
            // Polls while the status still starts with the in-progress text, for up to ten
            // seconds; any other status ends the loop and is asserted next.
            while (AppTheme.syncStatus.startsWith("已保存本机，正在同步") && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertEquals("已同步 APP 配色；电脑版配色独立保存", AppTheme.syncStatus)
            // Reads the preferences while holding the server state's monitor.
            val saved = synchronized(server.state) { user.preferences }
            assertEquals("sand", saved.getString("app_appearance_theme_default"))
            assertEquals("sand", saved.getString("app_appearance_theme_chat"))
            // The version is stored as the string "3", not as a number.
            assertEquals("3", saved.getString("app_appearance_theme_chat_version"))
        } finally {
            AuthStore.clear(app)
            server.shutdown()
        }
    }
}
