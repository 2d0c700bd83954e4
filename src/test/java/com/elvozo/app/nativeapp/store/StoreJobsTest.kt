/*
 * Each test gets a fresh StoreDesk, which starts the server, creates the owner and store, and
 * signs the owner in. The test seeds server state directly, then starts a native screen from the
 * intent the app itself would use. It drives the screen by tapping labels and typing into
 * described fields, waiting with until or shows until both the screen text and the server state
 * agree. Tests that switch user call signIn, which saves a new session for the same running
 * server. stop() clears the sign-in and shuts the server down after every test.
 */
package com.elvozo.app.nativeapp.store

import android.app.Activity
import android.app.AlertDialog
import com.elvozo.app.MainActivity
import org.robolectric.Robolectric
import com.elvozo.app.nativeapp.NativeAccountActivity
import com.elvozo.app.nativeapp.NativeReconciliationActivity
import com.elvozo.app.nativeapp.NativeReconciliationData
import com.elvozo.app.nativeapp.NativeGroupBuyActivity
import android.widget.Button
import com.elvozo.app.nativeapp.NativeStoreActivity
import android.widget.EditText
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.nativeapp.NativeCustomerDetailActivity
import com.elvozo.app.nativeapp.NativePromotionActivity
import android.widget.Spinner
import com.elvozo.server.GroupBuy
import com.elvozo.server.Reconciliation
import com.elvozo.server.ServiceTicket
import com.elvozo.server.StoreCustomer
import com.elvozo.server.admin
import com.elvozo.server.chat
import com.elvozo.server.membership
import com.elvozo.server.pages
import com.elvozo.server.promotion
import com.elvozo.server.reco
import com.elvozo.server.store
import com.elvozo.server.isoTime
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** STORE jobs from the store owner's screens, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own server, owner
     * and store, and the phone numbers reused across tests never clash.
     */
    private val desk = StoreDesk()

    /**
     * Clears the saved session before stopping the server, so no test starts signed in with a
     * session from a server that no longer runs.
     */
    @After fun stop() = desk.shutdown()

    @Test fun ownerReadsReconciliationSummary() {
        val today = NativeReconciliationData.today()
        // Two past days, each with sales S, expense 50 and cash S − 50: (500 − 50) + (300 − 50) =
        // 700, the profit the summary must show.
        listOf(today.minusDays(1) to 500, today.minusDays(2) to 300).forEach { (date, sales) ->
            desk.server.state.store.reconciliations += Reconciliation(desk.store.id, date.toString(), "fucai", date.toEpochDay()).apply {
                payload = JSONObject().put("sales", JSONObject().put("ssq", sales)).put("expenses", JSONObject().put("expense", 50))
                    .put("accounts", JSONObject().put("cash", sales - 50))
            }
        }
        // As the feature catalog's "reconciliation" entry starts it: with no store, it takes the owner's.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(MainActivity.requestFeature(host, "reconciliation"))
        // opened waits until the bare host has started something, then builds the reconciliation
        // screen from that very intent, so any extras the feature launcher set or left out carry
        // through.
        val screen = desk.opened(host, NativeReconciliationActivity::class.java)
        desk.shows(screen.root, "profit：700")
        // Today's record, opened as a draft, counts beside the two earlier days.
        desk.shows(screen.root, "records：3")
        desk.shows(screen.root, "导出CSV")
    }

    @Test fun membershipPurchaseEndsUnpaid() {
        // As the recommendation community's "购买权限" opens it.
        val screen = desk.start(NativeAccountActivity::class.java, NativeAccountActivity.purchaseIntent(desk.app, "recommendation.ai.use"))
        desk.shows(screen.root, "全彩种会员 · 1个月 ¥68 / 1年 ¥680")
        desk.tap(screen.root, "开通全彩种会员")
        // The tap must have shown an AlertDialog with a list; the cast fails the test if the
        // latest dialog is anything else.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 0, 0)
        // Waits for any toast, then requires the last one to report the payment as awaiting
        // confirmation: nothing in-process completes the payment.
        desk.until("the payment outcome") { desk.toasts().isNotEmpty() }
        assertTrue(desk.toasts().last(), desk.toasts().last().startsWith("支付结果待确认"))
        // single() fails if the tap made no order or more than one.
        val order = desk.server.state.store.orders.values.single()
        // 6800 cents is the ¥68 one-month price, so list item 0 is the monthly plan.
        assertEquals("V7_ALL" to 6800L, order.productCode to order.amountCents)
        assertEquals("PENDING", order.status)
        desk.shows(screen.root, "待支付")
    }

    @Test fun ownerEditsStoreAndSeesCustomer() {
        val customer = desk.server.state.createUser("13800000002", "password-2", "李客户")
        desk.server.state.bindStore(customer.id, desk.store)
        // As the workbench's "门店管理" row starts it.
        val screen = desk.start(NativeStoreActivity::class.java, NativeStoreActivity.intent(desk.app).putExtra("managed_store_id", desk.store.id))
        desk.tap(screen.root, "编辑门店资料")
        val form = ShadowDialog.getLatestDialog() as AlertDialog
        // The address field in the edit form has a hint but is matched by hint here, because
        // desk.type only matches content descriptions.
        form.window!!.decorView.tree().filterIsInstance<EditText>().first { it.hint == "门店地址" }.setText("人民路 8 号")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        desk.shows(screen.root, "地址：人民路 8 号")
        // The saved profile is read back from the server by store id; getValue throws if the save
        // never reached it.
        assertEquals("人民路 8 号", desk.server.state.store.profiles.getValue(desk.store.id).getString("address"))
        desk.tap(screen.root, "客户")
        // The customer row appears because bindStore linked the customer to this store before the
        // screen opened.
        desk.shows(screen.root, "李客户 · 普通")
    }

    @Test fun groupBuyCreatedAndJoined() {
        // As the workbench's "合买大厅" row starts it.
        val hall = desk.start(NativeGroupBuyActivity::class.java, NativeGroupBuyActivity.intent(desk.app))
        desk.tap(hall.root, "发起")
        // No endpoint gives the next issue: the form asks for it by hand.
        desk.shows(hall.root, "请手动填写期号并选择截止和开奖时间")
        listOf("合买标题" to "周末双色球", "期号" to "2026150", "方案总金额（元）" to "200", "总份数" to "100", "发起人认购份数" to "10")
            .forEach { (hint, value) -> desk.type(hall.root, hint, value) }
        // Each time button is found by its text prefix and opens a picker dialog; tapping 确定
        // accepts whatever value the picker shows.
        listOf("截止时间", "开奖时间").forEach { label ->
            hall.root.tree().filterIsInstance<Button>().first { it.text.startsWith(label) }.performClick()
            desk.tap(ShadowDialog.getLatestDialog().window!!.decorView, "确定")
        }
        desk.tap(hall.root, "提交合买")
        // The message string is built once, when the wait starts, so a timeout reports the
        // screen's texts from that moment.
        desk.until("the group buy ${hall.root.texts()}") { desk.server.state.store.groupBuys.isNotEmpty() }
        val buy = desk.server.state.store.groupBuys.values.single()
        desk.tap(hall.root, "动态")
        desk.shows(hall.root, " · 王店主 · 发起合买")

        val customer = desk.server.state.createUser("13800000003", "password-3", "赵彩民")
        // Switches the saved session to the customer; the same server and the buy created above
        // stay in place.
        desk.signIn(customer)
        // As a shared group-buy card opens it.
        val shared = desk.start(NativeGroupBuyActivity::class.java, NativeGroupBuyActivity.intent(desk.app).putExtra("shared_group_buy_id", buy.id))
        desk.tap(shared.root, "参与合买")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        desk.type(sheet, "认购份数", "5")
        desk.tap(sheet, "确认登记")
        desk.until("the participation") { "已提交参与申请" in desk.toasts() }
        // The order is read from the server's own GroupBuy object; shares come back as a double,
        // so 5 is compared as 5.0.
        assertEquals(customer.id to 5.0, buy.orders.single().getLong("userId") to buy.orders.single().getDouble("shares"))
        // The detail re-reads itself after the join; the orders tab shows the new order once it has.
        desk.until("the order row") {
            shared.root.tree().filterIsInstance<Button>().first { it.text == "订单" }.performClick()
            shared.root.texts().contains("赵彩民 · 5.0份 · ¥10.0 · pending")
        }
    }

    @Test fun groupBuyJoinCarriesThePaymentChoice() {
        val state = desk.server.state
        // The buy is seeded straight into server state: its cutoff is one hour after the server's
        // now, and its only registration store is the desk's, with canConfirmMoney set.
        val data = JSONObject().put("title", "周末双色球").put("totalAmount", 200.0).put("totalShares", 100.0)
            .put("applicationCutoffAt", isoTime(state.now() + 3_600_000))
            .put("registrationStores", JSONArray().put(JSONObject().put("id", desk.store.id).put("name", desk.store.name).put("canConfirmMoney", true)))
        val buy = GroupBuy(state.newId("group-buy"), desk.owner.id, desk.store.id, data, state.now())
        state.store.groupBuys[buy.id] = buy
        // The join as the app sends it.
        val sent = AtomicReference<JSONObject>()
        // The registered handler records the request body and replies with an empty object, so
        // this test checks only what the app sends. The AtomicReference carries the body from the
        // server's side to the test's polling loop.
        desk.server.route("POST", "/api/business/group-buys/${buy.id}/participations") { call -> sent.set(call.body); call.ok(JSONObject()) }
        desk.signIn(state.createUser("13800000003", "password-3", "赵彩民"))
        val shared = desk.start(NativeGroupBuyActivity::class.java, NativeGroupBuyActivity.intent(desk.app).putExtra("shared_group_buy_id", buy.id))
        desk.tap(shared.root, "参与合买")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        desk.type(sheet, "认购份数", "5")
        desk.tap(sheet, "店主已收款")
        desk.tap(sheet, "确认登记")
        desk.until("the participation") { sent.get() != null }
        // optBoolean yields false when the key is missing, so this fails unless the body carries
        // moneyConfirmed as true; the message prints the body.
        assertTrue(sent.get().toString(), sent.get().optBoolean("moneyConfirmed"))
    }

    @Test fun ticketsFollowTheStatusFilter() {
        val state = desk.server.state
        val customer = state.createUser("13800000002", "password-2", "李客户")
        val pending = ServiceTicket(state.newId("ticket"), 1L, desk.store.id, customer.id, "代购双色球")
        // pending keeps its constructed status; only done is marked completed.
        val done = ServiceTicket(state.newId("ticket"), 1L, desk.store.id, customer.id, "兑奖咨询").apply { status = "completed" }
        listOf(pending, done).forEach { state.chat.tickets[it.id] = it }
        val screen = desk.start(NativeStoreActivity::class.java, NativeStoreActivity.intent(desk.app).putExtra("managed_store_id", desk.store.id))
        desk.tap(screen.root, "工单")
        desk.shows(screen.root, "T${pending.id} · 李客户 · 待接待")
        // Changing the spinner selection changes the status filter; the wait below then requires
        // the pending ticket's row to disappear.
        screen.root.tree().filterIsInstance<Spinner>().first().setSelection(3)
        desk.until("the completed ticket alone") { screen.root.texts().none { it.startsWith("T${pending.id}") } }
        // shows matches by contains, so the row must hold the ticket id, name, status label and,
        // on its second line, the subject.
        desk.shows(screen.root, "T${done.id} · 李客户 · 已完成\n兑奖咨询")
    }

    @Test fun ownerGrantsAStaffMemberWhoThenSeesTheStore() {
        val state = desk.server.state
        // Phone numbers come from the index: 13800000010 for 张店员 and 13800000011 for 李店员.
        val (zhang, li) = listOf("张店员", "李店员").mapIndexed { i, name -> state.createUser("1380000001$i", "password-s", name) }
        state.pages.staff[desk.store.id] = mutableSetOf(zhang.id, li.id)
        val screen = desk.start(NativeStoreActivity::class.java, NativeStoreActivity.intent(desk.app).putExtra("managed_store_id", desk.store.id))
        desk.tap(screen.root, "成员")
        // Both staff members start with none of the eight permissions.
        desk.shows(screen.root, "李店员（0/8项）")
        desk.tap(screen.root, "张店员（0/8项）")
        desk.tap(screen.root, "工单 · 出票")
        desk.tap(screen.root, "保存张店员的权限")
        desk.until("the grant saved ${desk.toasts()}") { "成员权限已保存" in desk.toasts() }
        // Grants are keyed "storeId:userId", and the saved list must hold exactly the one tapped
        // permission.
        assertEquals("[\"ticket.fulfill\"]", state.store.grants.getValue("${desk.store.id}:${zhang.id}").getJSONArray("permissions").toString())
        // The staff member's own store list holds the store.
        desk.signIn(li)
        // Without managed_store_id, the screen lists the signed-in user's own stores; 李店员 holds no
        // grant but is in the staff set.
        val own = desk.start(NativeStoreActivity::class.java, NativeStoreActivity.intent(desk.app))
        desk.shows(own.root, "店主：王店主")
    }

    @Test fun daySavedThenExported() {
        val screen = desk.start(NativeReconciliationActivity::class.java,
            NativeReconciliationActivity.intent(desk.app).putExtra("managed_store_id", desk.store.id))
        // The reconciliation fields are found by content descriptions of the form "category ·
        // key".
        listOf("销售 · scratch" to "500", "支出 · expense" to "50", "账户 · cash" to "450").forEach { (field, value) -> desk.type(screen.root, field, value) }
        desk.tap(screen.root, "保存对账")
        // 500 sales − 50 expense = 450.
        desk.shows(screen.root, "盈亏：450")
        desk.shows(screen.root, "第2版")
        desk.tap(screen.root, "导出CSV")
        // The share sheet starting is taken as the sign that the CSV file has been written.
        desk.until("the share sheet") { org.robolectric.Shadows.shadowOf(screen).peekNextStartedActivity() != null }
        val today = NativeReconciliationData.today()
        // The exported file spans 30 days, today minus 29 through today, and is read from the
        // cache's shared folder.
        val csv = java.io.File(screen.cacheDir, "shared/reconciliation-${today.minusDays(29)}-$today.csv").readText()
        // The row must carry today, fucai, draft, version 2, sales 500.0, expense 50.0, profit
        // 450.0 and cash 450.0, in that order.
        assertTrue(csv, csv.contains("$today,fucai,draft,2,500.0,50.0,450.0,450.0,"))
    }

    @Test fun payoutRequestedWithinTheLimits() {
        val account = desk.server.state.promotion(desk.owner.id)
        account.identity = JSONObject().put("filled", true).put("verified", true).put("status", "verified").put("realName", "王*")
        // One available accrual: 3000 cents, or ¥30 of commission.
        account.accruals += JSONObject().put("id", 1).put("sourceType", "membership").put("baseAmountCents", 30000)
            .put("commissionCents", 3000).put("status", "available").put("createdAt", "2026-05-01T10:00:00")
        // As the referral screen's "打开推广奖励与提现" starts it.
        val screen = desk.start(NativePromotionActivity::class.java, NativePromotionActivity.intent(desk.app))
        desk.shows(screen.root, "收款账户：王*")
        desk.tap(screen.root, "申请提现")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.window!!.decorView.tree().filterIsInstance<EditText>().single().setText("20")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // ¥30 available − ¥20 requested leaves ¥10 available, with ¥20 now being paid out.
        desk.shows(screen.root, "可提现 ¥10 · 待入账 ¥0 · 提现中 ¥20")
        desk.shows(screen.root, " · ¥20 · created")
        // ¥20 entered in the dialog is stored as 2000 gross cents.
        assertEquals(2000L, account.payouts.single().getLong("grossCents"))
    }

    @Test fun accountCentreShowsCoinsGrantAndPurchase() {
        val state = desk.server.state
        state.reco.coins[desk.owner.id] = 120
        // A 30-day grant of one permission, shown below as one item with 30 days left.
        state.membership.grant(state, desk.owner.id, "recommendation.ai.use", 30)
        state.admin.products[7L] = JSONObject().put("id", 7).put("title", "选号入门").put("priceCoins", 30).put("status", "approved")
        // Purchases are keyed "productId:userId", marking product 7 as bought by the owner.
        state.reco.purchases += "7:${desk.owner.id}"
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(MainActivity.requestFeature(host, "account"))
        val screen = desk.opened(host, NativeAccountActivity::class.java)
        desk.shows(screen.root, "彩币 120 · 权限 1 项")
        desk.shows(screen.root, "recommendation.ai.use · 剩余30天")
        desk.shows(screen.root, "选号入门 · 30彩币 · paid")
        // No identity or accruals were seeded, so the promotion line shows unverified and ¥0.
        desk.shows(screen.root, "推广身份：未实名 · 可提现 ¥0")
    }

    @Test fun customerDetailReassignsADuty() {
        // runCatching swallows any exception from pointing the chat graph's context, and the test
        // goes on with the desk's own pointing.
        runCatching { desk.server.pointApp(ChatGraph.appCtx) }
        val state = desk.server.state
        val staff = state.createUser("13800000012", "password-s", "张店员")
        state.pages.staff[desk.store.id] = mutableSetOf(staff.id)
        // The staff member gets an active grant that includes ticket.fulfill before the screen
        // opens.
        state.store.grants["${desk.store.id}:${staff.id}"] = JSONObject().put("status", "active").put("permissions", JSONArray().put("ticket.fulfill"))
        val customer = StoreCustomer(state.newId("customer"), desk.store.id, "李客户").also { state.store.customers[it.id] = it }
        // Nothing opens it: started as Android would, from its intent.
        val screen = desk.start(NativeCustomerDetailActivity::class.java, NativeCustomerDetailActivity.intent(desk.app, desk.store.id, customer.id))
        desk.shows(screen.root, "出票服务：未分配")
        desk.tap(screen.root, "调整出票服务")
        val form = ShadowDialog.getLatestDialog().window!!.decorView
        // Position 1 is where the only staff member lands, as the expected 出票服务：张店员 shows.
        form.tree().filterIsInstance<Spinner>().single().setSelection(1)
        desk.tap(form, "保存分工")
        desk.shows(screen.root, "出票服务：张店员")
        // single() requires exactly one duty assignment, and it must name the staff member.
        assertEquals(staff.id, state.store.assignments.values.single().getLong("staffUserId"))
    }
}
