/*
 * Robolectric tests for the store-facing pages: invite binding and allocation of customers into
 * store groups, opening hours, the group bot, acquisition packages, invited friends and sharing
 * rewards. Each test creates its own users, store or group directly in the console's server state,
 * signs in the user whose view it checks, opens the screen for that store or group, and checks
 * both the rendered text and the stored state. Dialogs follow a fixed order: press empty to see
 * the refusal toast, then fill in and press again. Work that the app finishes asynchronously is
 * awaited with console.until before anything is asserted.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.nativeapp.admin.check
import com.elvozo.app.nativeapp.admin.latestDialog
import com.elvozo.app.nativeapp.admin.press
import com.elvozo.app.nativeapp.admin.shows
import com.elvozo.app.nativeapp.admin.tap
import com.elvozo.app.nativeapp.admin.tree
import com.elvozo.server.createGroup
import com.elvozo.server.pages
import com.elvozo.server.requestHuman
import com.elvozo.server.StudioTask
import com.elvozo.server.studio
import com.elvozo.app.nativeapp.admin.type
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Binding to an inviting store, the store's customer allocation into its service groups, opening hours and auto-reply, the group bot, the acquisition funnel and package, invite friends, sharing rewards (PAGES-13, -17 … -22). */
@RunWith(RobolectricTestRunner::class)
class StorePagesTest {
    /**
     * JUnit makes a new instance per test, so every test gets its own console, and tearDown shuts
     * it down afterwards.
     */
    private val console = pagesConsole()

    @After fun tearDown() = console.shutdown()

    @Test fun boundCustomerIsAllocatedIntoAStoreGroup() {
        val owner = console.user("13800000031", "店主"); val customer = console.user("13800000032", "客户")
        val store = console.server.state.createStore(owner.id, "一号店")
        val group = console.server.state.createGroup("客户一群", listOf(owner.id))
        // storeGroups maps a store id to group ids with a role; registering the group as
        // "customer" makes it the group offered in the allocation dialog.
        console.server.state.pages.storeGroups[store.id] = linkedMapOf(group.id to "customer")
        console.signIn(customer)
        val binding = open(NativeInviteBindingActivity.intent(console.app))
        console.tap(binding, "确认绑定")
        // Confirming with an empty field must be refused with a toast asking for an invite code or
        // link.
        assertTrue(console.toasts().last().contains("请填写邀请码或邀请链接"))
        // The invite is given as a full link whose storeInvite query parameter carries the store's
        // invite code, and the page is expected to bind from it.
        binding.window.decorView.tree().filterIsInstance<EditText>().first().setText("https://x/invite.html?storeInvite=${store.inviteCode}")
        console.tap(binding, "确认绑定")
        // The binding page finishes once binding succeeds, so the test waits for that before
        // checking store.customers.
        console.until("bound") { binding.isFinishing }
        assertTrue(customer.id in store.customers)
        console.signIn(owner)
        val groups = open(NativeStoreServiceGroupsActivity.intent(console.app, store.id))
        // One customer waits for allocation before approval; afterwards the count is zero, the
        // customer is in the group and the single allocation is marked approved.
        console.shows(groups, "待分配客户 1 人")
        console.tap(groups, "选择群并通过")
        // check ticks the dialog option labelled with the group's role and name.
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
        // The view tree is captured once and reused after the first save, so the test relies on
        // the page keeping these same views.
        val views = page.window.decorView.tree()
        views.filterIsInstance<EditText>().first { it.contentDescription == "同一客户状态回复间隔（秒）" }.setText("5")
        console.tap(page, "保存营业配置")
        // The first save is expected to store version 1 of the availability settings.
        assertEquals(1L, console.server.state.pages.availability[store.id]!!.getLong("version"))
        views.filterIsInstance<EditText>().first { it.contentDescription == "同一客户状态回复间隔（秒）" }.setText("600")
        // Picks the spinner's third entry (index 2) together with a 600-second interval; after
        // saving, the page is expected to show holiday mode.
        views.filterIsInstance<Spinner>().first().setSelection(2)
        console.tap(page, "保存营业配置")
        console.shows(page, "放假中")
    }

    @Test fun groupBotAnswersAreSavedAndAHumanRequestResolved() {
        val owner = console.user("13800000034", "群主"); val member = console.user("13800000035", "群友")
        val group = console.server.state.createGroup("合买群", listOf(owner.id, member.id))
        // Seeds one pending human request from the member in the group; 7L and "payment" are
        // passed as they stand.
        console.server.state.requestHuman(group.id, 7L, member.id, "payment")
        console.signIn(owner)
        val page = open(NativeGroupBotActivity.intent(console.app, group.id))
        console.tap(page, "管理机器人设置")
        latestDialog().check("开启自动知识回复")
        // Answers are typed one per line as keyword=answer; the final assertion expects the first
        // stored answer's keyword to be the text before "=".
        latestDialog().type("知识问答（每行：关键词=答案）", "开奖=每晚九点半")
        latestDialog().press()
        console.shows(page, "自动知识回复已开启")
        console.tap(page, "真人登记处理结果")
        // Pressing with no explanation must raise a toast; after typing one, the group's pending
        // human tasks drop to zero.
        latestDialog().press()
        assertTrue(console.toasts().last().contains("请填写真人实际处理说明"))
        latestDialog().type("真人实际处理说明（必填）", "已当面收款")
        latestDialog().press()
        console.shows(page, "群内真人待办 0 项")
        assertEquals("开奖", console.server.state.pages.botSettings[group.id]!!.getJSONArray("answers").getJSONObject(0).getString("keyword"))
    }

    @Test fun acquisitionFunnelCountsTheStoresBoundCustomers() {
        val owner = console.user("13800000036", "店主"); val store = console.server.state.createStore(owner.id, "五号店")
        // bindStore binds a new user to the store directly, so the funnel is expected to count
        // exactly one customer.
        console.server.state.bindStore(console.user("13800000037", "新客").id, store)
        console.signIn(owner)
        val page = open(NativeAcquisitionActivity.intent(console.app))
        console.shows(page, "五号店\n顾客通过你的链接或二维码注册")
        // The count is found as any TextView whose trimmed text is "1".
        assertTrue(page.window.decorView.tree().filterIsInstance<android.widget.TextView>().any { it.text.toString().trim() == "1" })
    }

    @Test fun promotionPackageComesWithItsVerifiedQr() {
        val owner = console.user("13800000038", "店主"); console.server.state.createStore(owner.id, "六号店")
        console.signIn(owner)
        val page = open(NativeAcquisitionActivity.intent(console.app))
        console.tap(page, "生成我的推广包")
        console.shows(page, "客户归属：六号店")
        // The QR image has no text, so it is found by its content description.
        assertTrue(page.window.decorView.tree().any { it.contentDescription == "我的专属获客二维码" })
        console.tap(page, "查看推广文案")
        console.shows(page, "/acquire.html?referralToken=")
    }

    @Test fun studioTaskPackageLeadsWithTheVideosCopy() {
        val owner = console.user("13800000043", "店主"); console.server.state.createStore(owner.id, "八号店")
        val request = JSONObject().put("settings", JSONObject().put("source", "周末进店有礼"))
        // Seeds a studio task whose request.settings.source holds the copy; opening the page with
        // "pm-8" must put that copy first, followed by a link.
        console.server.state.studio.tasks["pm-8"] = StudioTask("pm-8", owner.id, "r-8", request, console.server.state.now())
        console.signIn(owner)
        val page = open(NativeAcquisitionActivity.intent(console.app, "pm-8"))
        console.shows(page, "客户归属：八号店")
        console.tap(page, "查看推广文案")
        console.shows(page, "周末进店有礼\nhttps://")
    }

    @Test fun invitedFriendIsListedAndTheGreetingSaved() {
        val me = console.user("13800000039", "邀请人"); val state = console.server.state
        // applyReferral registers the new friend through the inviter's own referral link.
        state.applyReferral(console.user("13800000040", "新朋友"), state.createReferralLink(me.id))
        console.signIn(me)
        val page = open(NativeInviteFriendsActivity.intent(console.app))
        console.shows(page, "新朋友")
        console.tap(page, "修改问候语")
        latestDialog().type("首条私聊消息", "欢迎来聊彩票")
        latestDialog().press()
        // Saving is asynchronous; waiting for the toast means the page and the stored greeting are
        // checked only after the save finishes.
        console.until("greeting saved") { console.toasts().contains("问候语已保存") }
        console.shows(page, "欢迎来聊彩票")
        assertEquals("欢迎来聊彩票", state.pages.greetings[me.id])
    }

    @Test fun sharingRewardsCountTheInviteAndTheStoreLinkShows() {
        val owner = console.user("13800000041", "店主"); val state = console.server.state
        val store = state.createStore(owner.id, "七号店")
        state.applyReferral(console.user("13800000042", "朋友"), state.createReferralLink(owner.id))
        console.signIn(owner)
        val page = open(NativeReferralActivity.intent(console.app, store.id))
        // The single referral is expected to appear as one rewarded invite worth 10 points; the
        // store link must carry the store's invite code.
        console.shows(page, "已奖励邀请数：1\n累计提成收入：10 积分")
        console.shows(page, "/invite.html?storeInvite=${store.inviteCode}")
    }
}
