/*
 * Robolectric tests for startup and sign-in, run against an in-process server: launch starts
 * LauncherActivity, asserts that it routes to the login screen and builds that screen from the
 * captured intent. Helpers find views by id and type or click into them, and until drives the main
 * looper until the server's answer has been handled. Each test seeds users, stores, links or
 * releases straight into server state, acts on the form and checks the next started activity, the
 * status text or AuthStore. @After clears any stored token, because Robolectric keeps process
 * state between tests.
 */
package com.elvozo.app.login

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.elvozo.app.BuildConfig
import com.elvozo.app.LauncherActivity
import com.elvozo.app.R
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.ui.ConversationListActivity
import com.elvozo.app.chat.ui.NativeAboutActivity
import com.elvozo.app.chat.ui.NativeAppUpdateActivity
import com.elvozo.server.ElvozoServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** START and LOGIN: from LauncherActivity against the server replacement. */
@RunWith(RobolectricTestRunner::class)
// The WeChat OpenSDK's classes come without stack map frames; instrumenting them adds the frames.
@Config(instrumentedPackages = ["com.tencent.mm.opensdk"])
class LoginTest {
    /**
     * A new server per test instance; pointApp aims the app at it before each test.
     */
    private val server = ElvozoServer().start()

    @Before fun pointApp() = server.pointApp(RuntimeEnvironment.getApplication())

    @After fun stop() {
        // The process outlives each test here: sign out as a fresh process would start.
        if (AuthStore.token() != null) { AuthStore.clear(RuntimeEnvironment.getApplication()); ChatGraph.onTokenCleared() }
        server.shutdown()
    }

    /**
     * Fails early if the launcher starts anything other than the login screen.
     */
    private fun launch(): NativeLoginActivity {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(NativeLoginActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(NativeLoginActivity::class.java, next).setup().get()
    }

    /**
     * The !! throws at once if the id is not in the layout, naming the missing view instead of
     * failing later.
     */
    private fun <T : View> NativeLoginActivity.view(id: Int): T = findViewById<T>(id)!!
    private fun NativeLoginActivity.type(id: Int, text: String) = view<EditText>(id).setText(text)
    private fun NativeLoginActivity.click(id: Int) = view<View>(id).performClick()
    private fun NativeLoginActivity.status() = view<TextView>(R.id.login_status).text.toString()

    /** Runs the main looper until the server's answer has been handled. */
    private fun until(done: () -> Boolean) {
        // 10-second deadline; check throws "timed out". Each round sleeps 10 ms before idling, so
        // background replies can land first.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun NativeLoginActivity.opensChatList() {
        // Success means the login screen finishes, starts ConversationListActivity and leaves a
        // non-blank token stored.
        until { isFinishing }
        assertEquals(ConversationListActivity::class.java.name, shadowOf(this).nextStartedActivity.component?.className)
        assertFalse(AuthStore.token().isNullOrBlank())
    }

    @Test fun signedOutStartShowsLoginScreen() {
        val login = launch()
        assertEquals(View.VISIBLE, login.view<View>(R.id.login_login_form).visibility)
        assertEquals(View.GONE, login.view<View>(R.id.login_register_form).visibility)
        // The field's icon has no id; it is taken as the first child of the username field's
        // parent.
        val icon = (login.view<View>(R.id.login_username).parent as ViewGroup).getChildAt(0) as ImageView
        assertEquals(R.drawable.ic_login_user, shadowOf(icon.drawable).createdFromResId)
    }

    @Test fun passwordLoginOpensChatList() {
        server.state.createUser("13800000001", "secret-pass", "小王")
        val login = launch()
        // The phone number is typed with spaces while the user was created without them, and login
        // is still expected to succeed.
        login.type(R.id.login_username, "138 0000 0001")
        login.type(R.id.login_password, "secret-pass")
        login.click(R.id.login_login_button)
        login.opensChatList()
        assertEquals("小王", AuthStore.userName())
    }

    @Test fun emptyPasswordAndWrongPasswordShowErrors() {
        server.state.createUser("13800000001", "secret-pass", "小王")
        val login = launch()
        login.type(R.id.login_username, "13800000001")
        login.click(R.id.login_login_button)
        // An empty password is refused on the field itself, without a server call; typing a new
        // value clears the error.
        assertEquals("请输入密码", login.view<EditText>(R.id.login_password).error)
        login.type(R.id.login_password, "wrong-pass")
        assertNull(login.view<EditText>(R.id.login_password).error)
        login.click(R.id.login_login_button)
        // The button is re-enabled once the server's answer is handled, so that is the signal to
        // check the status text.
        until { login.view<View>(R.id.login_login_button).isEnabled }
        assertEquals("账号或密码错误", login.status())
        assertFalse(login.isFinishing)
        assertNull(AuthStore.token())
    }

    @Test fun smsResetSetsNewPasswordAndSignsIn() {
        val user = server.state.createUser("13800000002", "old-password", "小李")
        val login = launch()
        login.click(R.id.login_sms_toggle)
        login.type(R.id.login_sms_phone, "13800000002")
        val code = login.view<EditText>(R.id.login_sms_code)
        (code.parent.parent as ViewGroup).getChildAt(1).performClick()
        // The test types no code: it waits for the six-digit code to fill in the field.
        until { code.text.length == 6 }
        login.type(R.id.login_sms_password, "new-password")
        login.click(R.id.login_sms_login_button)
        login.opensChatList()
        // checkPassword on the server confirms that the reset stored the new password.
        assertTrue(server.state.checkPassword(user, "new-password"))
    }

    @Test fun referralLinkRegistrationBindsTheStore() {
        val owner = server.state.createUser("13800000009", "owner-pass", "店主")
        val store = server.state.createStore(owner.id, "幸运门店")
        // The link is tied to the store, so registering through it must add the new user to
        // store.customers.
        val link = server.state.createReferralLink(owner.id, store.id)
        // The link as Android hands it to the login screen.
        val uri = Uri.parse("https://share.example/business.html?referralToken=${link.token}")
        // Built straight from an ACTION_VIEW intent, skipping the launcher, as when Android opens
        // the link; the register form must show first.
        val login = Robolectric.buildActivity(NativeLoginActivity::class.java,
            Intent(Intent.ACTION_VIEW, uri).setClass(RuntimeEnvironment.getApplication(), NativeLoginActivity::class.java)).setup().get()
        assertEquals(View.VISIBLE, login.view<View>(R.id.login_register_form).visibility)
        // The store name is loaded from the server, so the test waits for the referral caption
        // before filling in the form.
        until { login.view<TextView>(R.id.login_referral_source).text.startsWith("此链接由门店服务：幸运门店") }
        login.type(R.id.login_register_phone, "13800000003")
        login.type(R.id.login_display_name, "新用户")
        login.click(R.id.login_register_code_button)
        until { login.view<EditText>(R.id.login_register_code).text.length == 6 }
        // The age box is ticked before registering.
        login.view<CheckBox>(R.id.login_age_confirmed).isChecked = true
        login.click(R.id.login_register_button)
        login.opensChatList()
        assertTrue(server.state.userByPhone("13800000003")!!.id in store.customers)
        // After registration, no pending referral token may remain stored.
        assertNull(PendingReferral.token(login))
    }

    @Test fun wechatLoginReportsThatWechatIsMissing() {
        val login = launch()
        // The quick-login row stays hidden while BuildConfig.SOCIAL_LOGIN_ENABLED is false.
        login.click(R.id.login_wechat_button)
        // Confirms the dialog, then idles the looper so the status update runs before it is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("未安装微信，请安装微信后重试，或使用手机号登录", login.status())
        // The button is enabled again after the failure, so the user can retry.
        assertTrue(login.view<View>(R.id.login_wechat_button).isEnabled)
    }

    @Test fun newerReleaseIsOfferedAtStart() {
        // Version code 700 is expected to count as newer than the app, so a dialog offers it at
        // start and its positive button opens the update page.
        server.state.publishRelease(700, "1.15.0", "新增功能", ByteArray(20_000))
        val login = launch()
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NativeAppUpdateActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
    }

    @Test fun olderReleaseIsNotOfferedOnTheUpdatePage() {
        // Version code 500 is expected not to count as newer, so the update page must report that
        // the app is up to date and show the current version.
        server.state.publishRelease(500, "1.14.300", "旧版说明", ByteArray(20_000))
        val login = launch()
        findText(login.window.decorView, "检查更新")!!.performClick()
        val page = Robolectric.buildActivity(NativeAppUpdateActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        until { findText(page.window.decorView, "已是最新版本") != null }
        assertTrue(findText(page.window.decorView, "当前版本 ${BuildConfig.VERSION_NAME}") != null)
    }

    @Test fun aboutPageCopiesLoginDiagnostics() {
        val login = launch()
        findText(login.window.decorView, "关于彩枢汇")!!.performClick()
        val about = Robolectric.buildActivity(NativeAboutActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        (findText(about.window.decorView, "登录页点不动时反馈用")!!.parent.parent as View).performClick()
        val clip = about.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("login:show") && clip.contains("activity:resume native-login"))
    }

    /**
     * Depth-first search that returns the first TextView whose text equals text exactly, or null.
     */
    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }
}
