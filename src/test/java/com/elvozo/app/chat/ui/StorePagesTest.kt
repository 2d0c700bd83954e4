package com.elvozo.app.chat.ui

import com.elvozo.app.nativeapp.admin.check
import com.elvozo.app.nativeapp.admin.latestDialog
import com.elvozo.app.nativeapp.admin.press
import com.elvozo.app.nativeapp.admin.shows
import com.elvozo.app.nativeapp.admin.tap
import com.elvozo.app.nativeapp.admin.tree
import com.elvozo.server.createGroup
import com.elvozo.server.pages
import android.widget.EditText
import android.widget.Spinner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Binding to an inviting store, the store's customer allocation into its service groups, opening hours and auto-reply (PAGES-13, -19, -21). */
@RunWith(RobolectricTestRunner::class)
class StorePagesTest {
    private val console = pagesConsole()

    @After fun tearDown() = console.shutdown()

    @Test fun boundCustomerIsAllocatedIntoAStoreGroup() {
        val owner = console.user("13800000031", "店主"); val customer = console.user("13800000032", "客户")
        val store = console.server.state.createStore(owner.id, "一号店")
        val group = console.server.state.createGroup("客户一群", listOf(owner.id))
        console.server.state.pages.storeGroups[store.id] = linkedMapOf(group.id to "customer")
        console.signIn(customer)
        val binding = open(NativeInviteBindingActivity.intent(console.app))
        console.tap(binding, "确认绑定")
        assertTrue(console.toasts().last().contains("请填写邀请码或邀请链接"))
        binding.window.decorView.tree().filterIsInstance<EditText>().first().setText("https://x/invite.html?storeInvite=${store.inviteCode}")
        console.tap(binding, "确认绑定")
        console.until("bound") { binding.isFinishing }
        assertTrue(customer.id in store.customers)
        console.signIn(owner)
        val groups = open(NativeStoreServiceGroupsActivity.intent(console.app, store.id))
        console.shows(groups, "待分配客户 1 人")
        console.tap(groups, "选择群并通过")
        latestDialog().check("客户群 · 客户一群")
        latestDialog().press()
        console.shows(groups, "待分配客户 0 人")
        assertTrue(customer.id in group.members)
        assertEquals("approved", console.server.state.pages.allocations.values.single().status)
    }

    @Test fun holidayModeIsSavedAndAnInvalidIntervalRefused() {
        val owner = console.user("13800000033", "店主"); val store = console.server.state.createStore(owner.id, "三号店")
        console.signIn(owner)
        val page = open(NativeServiceAvailabilityActivity.intent(console.app, store.id))
        console.shows(page, "暂无店员值班")
        val views = page.window.decorView.tree()
        views.filterIsInstance<EditText>().first { it.contentDescription == "同一客户状态回复间隔（秒）" }.setText("5")
        console.tap(page, "保存营业配置")
        assertEquals(1L, console.server.state.pages.availability[store.id]!!.getLong("version"))
        views.filterIsInstance<EditText>().first { it.contentDescription == "同一客户状态回复间隔（秒）" }.setText("600")
        views.filterIsInstance<Spinner>().first().setSelection(2)
        console.tap(page, "保存营业配置")
        console.shows(page, "放假中")
    }
}
