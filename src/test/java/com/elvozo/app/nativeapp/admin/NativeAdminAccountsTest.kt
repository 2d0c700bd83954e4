/*
 * Drives the admin console's gate, overview, account directory, account detail, V7 opening,
 * revenue and group screens through taps and dialogs, seeding and inspecting the in-process
 * server's state directly. Replies arrive asynchronously, so each action is followed by an until
 * that watches the server object the console should have changed. Each test instance builds its
 * own console and server, and tearDown signs out and stops that server.
 */
package com.elvozo.app.nativeapp.admin

import com.elvozo.server.GroupBuy
import com.elvozo.server.admin
import com.elvozo.server.createGroup
import com.elvozo.server.fileAdminItem
import com.elvozo.server.store
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The console's gate, overview, account directory, one account, V7 opening and revenue, groups (ADMIN-01..07, 15). */
@RunWith(RobolectricTestRunner::class)
class NativeAdminAccountsTest {
    private val console = AdminConsole()

    @After fun tearDown() = console.shutdown()

    @Test fun refusesAnAccountThatIsNotASystemAdmin() {
        // This account keeps the default user role, which the gate turns away.
        console.signIn(console.user("13800000001", "普通用户"))
        val activity = console.start()
        console.shows(activity, "仅有效的真实最高管理员可以进入平台后台")
        assertFalse(activity.texts().contains("平台概况"))
    }

    @Test fun overviewCountsAccountsAndLiftsABlacklistedPhone() {
        console.signInAdmin()
        console.user("13800000002", "甲")
        // The entry is added straight into server state, and its card is later found by the masked
        // phone.
        val entry = JSONObject().put("id", 7).put("phone", "13800000009").put("phoneMasked", "138****0009")
            .put("reason", "账号注销").put("status", "active")
        console.server.state.admin.blacklist += entry
        val activity = console.start()
        console.shows(activity, "平台概况")
        // Two enabled accounts: the signed-in admin and the one created above.
        console.shows(activity, "启用 2")
        console.tap(activity, "解除黑名单", card = "138****0009")
        latestDialog().press()
        // The loop reads the very object that was added, so it passes only once the server changes
        // that entry.
        console.until("lifted") { entry.getString("status") == "lifted" }
    }

    @Test fun overviewCountsPendingDataRequestsAndDeletesATestGroupBuy() {
        console.signInAdmin()
        val state = console.server.state
        val organizer = console.user("13800000010", "壬")
        val buy = GroupBuy(state.newId("group-buy"), organizer.id, null, JSONObject().put("title", "测试合买").put("issue", "2025001"), state.now())
        state.store.groupBuys[buy.id] = buy
        state.fileAdminItem(state.admin.dataRequests, organizer.id, JSONObject().put("kind", "deletion"))
        val activity = console.start()
        // windowed(2) pairs each text with the one after it, so this matches the label followed
        // directly by a count of 1.
        console.until("data request counted") { activity.texts().windowed(2).any { it == listOf("数据申请", "1") } }
        // The command's label joins the buy's title and issue from its payload.
        console.tap(activity, "删除合买 · 测试合买 · 2025001期")
        latestDialog().press()
        console.until("deleted") { buy.id !in state.store.groupBuys }
    }

    @Test fun activatesAStoreOwnerSuspendsItAndResetsBindings() {
        console.signInAdmin()
        val state = console.server.state
        val user = console.user("13800000008", "己")
        val other = state.createStore(console.user("13800000009", "辛").id, "辛的门店")
        // Binding the user as a customer of another owner's store gives the later reset something
        // to remove.
        state.bindStore(user.id, other)
        val list = console.start()
        console.tap(list, "账号目录")
        console.tap(list, "查看与操作", card = "己")
        val detail = console.opened(list)
        console.tap(detail, "开通或修改店主门店")
        console.tap(detail, "开通／更新门店")
        console.dialogWith("唯一门店店号").apply { type("唯一门店店号", "A001") }.press()
        console.until("activated") { state.stores.values.any { it.ownerId == user.id } }
        // Profiles are keyed by store id, here the one store the user now owns.
        val profile = state.store.profiles.getValue(state.stores.values.single { it.ownerId == user.id }.id)
        console.until("alliance enabled") { profile.optBoolean("allianceBuyEnabled") }
        console.tap(detail, "开通或修改店主门店")
        console.tap(detail, "店主生命周期操作")
        console.dialogWith("操作原因").apply { type("操作原因", "门店停业整顿") }.press()
        console.until("suspended") { profile.optString("ownerStatus") == "suspended" }
        console.tap(detail, "重置登记绑定")
        latestDialog().press()
        console.until("unbound") { user.id !in other.customers }
        // The store number set at activation is still there after the suspension and the reset.
        assertEquals("A001", profile.getString("storeNumber"))
    }

    @Test fun directoryListsAccountsAndBansOne() {
        console.signInAdmin()
        val user = console.user("13800000003", "乙")
        val activity = console.start()
        console.tap(activity, "账号目录")
        // Two people: the admin and the new user.
        console.shows(activity, "当前结果 2 人")
        console.tap(activity, "禁封权限", card = "乙")
        latestDialog().press()
        console.until("banned") { user.status == "disabled" }
        console.tap(activity, "解封权限", card = "乙")
    }

    @Test fun createsAnAccountWithTheDefaultsOfItsRole() {
        console.signInAdmin()
        val activity = console.start()
        console.tap(activity, "账号目录")
        console.tap(activity, "开通账号")
        // The form is built after the tap, so the test waits until the dialog holds the phone
        // field.
        console.until("form") { runCatching { latestDialog().views().any { it.contentDescription == "登录手机号" } }.getOrDefault(false) }
        latestDialog().apply { type("登录手机号", "13800000004"); type("显示名称", "丙"); choose("角色", "推荐员") }.press()
        console.until("created") { console.server.state.userByPhone("13800000004") != null }
        val created = console.server.state.userByPhone("13800000004")!!
        assertEquals("recommender", created.role)
        // Choosing the recommender role alone sets these default permissions.
        assertEquals(listOf("chat.basic", "recommendation.publish"), console.server.state.admin.profile(created).permissions)
    }

    @Test fun opensOneAccountAndRenamesIt() {
        console.signInAdmin()
        val user = console.user("13800000005", "丁")
        val list = console.start()
        console.tap(list, "账号目录")
        console.tap(list, "查看与操作", card = "丁")
        val detail = console.opened(list)
        console.tap(detail, "修改账号资料")
        latestDialog().apply { type("软件用户名", "丁二") }.press()
        console.until("renamed") { user.displayName == "丁二" }
        console.shows(detail, "丁二")
    }

    @Test fun opensAV7MembershipThatRevenueThenCounts() {
        console.signInAdmin()
        val user = console.user("13800000006", "戊")
        val list = console.start()
        console.tap(list, "账号目录")
        console.tap(list, "查看与操作", card = "戊")
        val detail = console.opened(list)
        console.tap(detail, "按 V7 开通会员权限")
        console.tap(detail, "手机版")
        console.until("opening form") { runCatching { latestDialog().views().any { it.contentDescription == "开通备注" } }.getOrDefault(false) }
        latestDialog().apply {
            choose("双色球会员", "1个月 · ¥30")
            type("本笔实收（元，赠送填 0）", "30")
            type("开通备注", "门店续费")
            check("已核对用户、开通时长和实收")
        }.press()
        // Exactly one opening record must exist before its grant is checked.
        console.until("opened") { console.server.state.admin.openings.size == 1 }
        assertEquals("lottery.ssq.member", console.server.state.admin.profile(user).permissionGrants.single().getString("key"))

        console.tap(list, "运营总览")
        console.tap(list, "开通收费与收支")
        val revenue = console.opened(list)
        // The ¥30 entered in the opening form shows as total revenue.
        console.shows(revenue, "实收合计：¥30.00")
        console.tap(revenue, "登记成本")
        latestDialog().apply { type("成本金额（元）", "12.5"); type("成本说明", "渠道佣金") }.press()
        // ¥30 received minus the ¥12.5 cost gives ¥17.50 net.
        console.shows(revenue, "净收入：¥17.50")
    }

    @Test fun dissolvesAGroupWithTheTypedConfirmation() {
        console.signInAdmin()
        val group = console.server.state.createGroup("彩友群", listOf(console.user("13800000007", "庚").id))
        val activity = console.start()
        console.tap(activity, "群聊目录")
        console.tap(activity, "解散群聊", card = "彩友群")
        // The dialog needs the typed confirmation phrase and a reason of 2 to 200 characters.
        console.dialogWith("解散原因（2～200字）").apply { type("输入“解散群聊”确认", "解散群聊"); type("解散原因（2～200字）", "发布违规广告") }.press()
        console.until("dissolved") { group.id in console.server.state.admin.dissolvedGroups }
        // The only group is dissolved, so the directory counts zero.
        console.shows(activity, "共0个群")
    }
}
