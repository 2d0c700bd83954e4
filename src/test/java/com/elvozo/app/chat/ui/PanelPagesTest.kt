/*
 * Starts each settings-style page as Android would, through open, and checks what the page shows
 * or saves. The test reads, and sometimes sets, the server's in-memory state. The flows cover
 * presence sharing between two accounts, AI preferences and memory, and personal chat phrases
 * returned as an activity result. They also cover presence durations measured from real WebSocket
 * sessions under a server clock the test controls, the About documents and the update check.
 */
package com.elvozo.app.chat.ui

import android.widget.Switch
import com.elvozo.app.nativeapp.admin.dialogWith
import com.elvozo.app.nativeapp.admin.latestDialog
import com.elvozo.app.nativeapp.admin.press
import com.elvozo.app.nativeapp.admin.shows
import com.elvozo.app.nativeapp.admin.tap
import com.elvozo.app.nativeapp.admin.tree
import com.elvozo.app.nativeapp.admin.type
import com.elvozo.server.createGroup
import com.elvozo.server.pages
import com.elvozo.server.phrases
import com.elvozo.app.chat.net.AuthStore
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Agreements and the About page, the update download and its check, presence statistics (durations from socket sessions) and sharing, AI preferences and memory, quick phrases (PAGES-01, -03, -04, -05, -06), started as Android starts them. */
@RunWith(RobolectricTestRunner::class)
class PanelPagesTest {
    private val console = pagesConsole()

    @After fun tearDown() = console.shutdown()


    @Test fun sharedPresenceBecomesVisibleToAnotherUser() {
        val viewer = console.user("13800000021", "甲"); val shared = console.user("13800000022", "乙")
        console.signIn(viewer)
        // Before sharing is switched on, the viewer gets the sharing-closed message. After it is
        // saved, the same page shows the connection status text instead.
        console.shows(open(NativePresenceActivity.intent(console.app, shared.id)), "对方已关闭在线统计分享")
        console.signIn(shared)
        val settings = open(NativePresenceActivity.settingsIntent(console.app))
        console.until("settings") { settings.window.decorView.tree().any { it is Switch } }
        (settings.window.decorView.tree().first { it is Switch } as Switch).isChecked = true
        console.tap(settings, "保存在线隐私")
        // Waits for the saved flag in server state rather than the UI, because the save is
        // asynchronous.
        console.until("sharing saved") { console.server.state.pages.presenceSharing[shared.id] == true }
        console.signIn(viewer)
        console.shows(open(NativePresenceActivity.intent(console.app, shared.id)), "连接状态未知")
    }

    @Test fun savedPreferenceShowsAfterReloadAndEmptyOneIsRefused() {
        val me = console.user("13800000023", "丙"); console.signIn(me)
        val page = open(NativeAiPreferencesActivity.intent(console.app))
        console.tap(page, "新增偏好")
        console.dialogWith("偏好内容").press()
        // The empty preference is refused by the 1 to 2000 character rule, and the dialog stays
        // open for the text.
        assertTrue(console.toasts().last().contains("偏好内容需为1至2000字"))
        latestDialog().type("偏好内容", "回答请先给结论")
        latestDialog().press()
        console.shows(page, "回答请先给结论")
        console.tap(page, "删除偏好")
        latestDialog().press()
        console.until("memory deleted") { console.server.state.pages.aiProfiles[me.id]!!.memories.isEmpty() }
        // After one add and one delete, the expected revision is 2.
        assertEquals(2L, console.server.state.pages.aiProfiles[me.id]!!.revision)
    }

    @Test fun ownPhraseIsSavedAndPickedForTheChat() {
        val me = console.user("13800000024", "丁"); val peer = console.user("13800000025", "戊")
        val conv = console.server.state.createGroup("两人群", listOf(me.id, peer.id))
        console.signIn(me)
        val page = open(NativeChatPhrasesActivity.intent(console.app, conv.id, null))
        console.tap(page, "新增我的短句")
        latestDialog().press()
        assertTrue(console.toasts().last().contains("请核对短句名称、场景和内容"))
        latestDialog().type("短句名称", "票已出")
        latestDialog().type("短句原文", "您的彩票已出好，请查看票图")
        latestDialog().press()
        console.tap(page, "选用：票已出")
        val picked = shadowOf(page).resultIntent
        // The result extra is the stored phrase key prefixed with "personal:", and the page
        // finishes after returning it.
        assertEquals("personal:${console.server.state.phrases.phrases.keys.single()}", picked.getStringExtra(NativeChatPhrasesActivity.EXTRA_ID))
        assertTrue(page.isFinishing)
    }

    @Test fun presenceDurationsComeFromTheSocketSessions() {
        val me = console.user("13800000026", "己"); console.signIn(me)
        val state = console.server.state
        // Replacing clock with a lambda over at lets the test move server time. The socket
        // connects at start, closes at +90 s and the page is read at +150 s. That gives 1 min 30 s
        // online, 0 s in the foreground and 1 min 0 s confirmed offline.
        val start = state.now(); var at = start; state.clock = { at }
        val request = Request.Builder().url("ws://127.0.0.1:${console.server.port}/ws/chat").header("Authorization", "Bearer ${AuthStore.token()}").build()
        val socket = OkHttpClient().newWebSocket(request, object : WebSocketListener() {})
        console.until("connected") { me.id in console.server.connectedUsers() }
        at = start + 90_000
        socket.close(1000, "bye")
        console.until("closed") { me.id !in console.server.connectedUsers() }
        at = start + 150_000
        console.shows(open(NativePresenceActivity.intent(console.app, me.id)), "连接在线：1分30秒\n前台活跃：0秒\n确认离线：1分0秒")
    }

    @Test fun aboutPageOpensItsDocumentsWithTheirLineBreaks() {
        val about = open(android.content.Intent(console.app, NativeAboutActivity::class.java))
        console.shows(about, "关于彩枢汇")
        (about.window.decorView.tree().first { it is android.widget.TextView && it.text.toString() == "用户协议" }.parent.parent as android.view.View).performClick()
        console.shows(about, "一、服务内容\n本应用为门店")
    }

    @Test fun privacyPolicyOpensWithItsPublishedText() {
        val page = open(android.content.Intent(console.app, NativeAboutActivity::class.java).putExtra("document", "privacy-policy"))
        console.shows(page, "隐私政策")
        console.shows(page, "仅用于提供服务")
    }

    @Test fun newerReleaseIsDownloadedAndAnUnreadableArchiveRefused() {
        // Twenty thousand bytes counting upward are not a readable archive, so the page shows the
        // release notes along with the refusal.
        console.server.state.publishRelease(700, "1.15.0", "修复登录", ByteArray(20_000) { it.toByte() })
        val page = open(NativeAppUpdateActivity.intent(console.app))
        console.shows(page, "修复登录")
        console.shows(page, "安装包无法识别")
    }
}
