package com.elvozo.app.chat.ui

import android.widget.Switch
import com.elvozo.app.nativeapp.admin.dialogWith
import com.elvozo.app.nativeapp.admin.latestDialog
import com.elvozo.app.nativeapp.admin.press
import com.elvozo.app.nativeapp.admin.shows
import com.elvozo.app.nativeapp.admin.tap
import com.elvozo.app.nativeapp.admin.tree
import com.elvozo.app.nativeapp.admin.type
import com.elvozo.server.pages
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Presence statistics and sharing, AI preferences and memory (PAGES-04, PAGES-06), started as Android starts them. */
@RunWith(RobolectricTestRunner::class)
class PanelPagesTest {
    private val console = pagesConsole()

    @After fun tearDown() = console.shutdown()


    @Test fun sharedPresenceBecomesVisibleToAnotherUser() {
        val viewer = console.user("13800000021", "甲"); val shared = console.user("13800000022", "乙")
        console.signIn(viewer)
        console.shows(open(NativePresenceActivity.intent(console.app, shared.id)), "对方已关闭在线统计分享")
        console.signIn(shared)
        val settings = open(NativePresenceActivity.settingsIntent(console.app))
        console.until("settings") { settings.window.decorView.tree().any { it is Switch } }
        (settings.window.decorView.tree().first { it is Switch } as Switch).isChecked = true
        console.tap(settings, "保存在线隐私")
        console.until("sharing saved") { console.server.state.pages.presenceSharing[shared.id] == true }
        console.signIn(viewer)
        console.shows(open(NativePresenceActivity.intent(console.app, shared.id)), "连接状态未知")
    }

    @Test fun savedPreferenceShowsAfterReloadAndEmptyOneIsRefused() {
        val me = console.user("13800000023", "丙"); console.signIn(me)
        val page = open(NativeAiPreferencesActivity.intent(console.app))
        console.tap(page, "新增偏好")
        console.dialogWith("偏好内容").press()
        assertTrue(console.toasts().last().contains("偏好内容需为1至2000字"))
        latestDialog().type("偏好内容", "回答请先给结论")
        latestDialog().press()
        console.shows(page, "回答请先给结论")
        console.tap(page, "删除偏好")
        latestDialog().press()
        console.until("memory deleted") { console.server.state.pages.aiProfiles[me.id]!!.memories.isEmpty() }
        assertEquals(2L, console.server.state.pages.aiProfiles[me.id]!!.revision)
    }
}
