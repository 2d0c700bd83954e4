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
import com.elvozo.server.Reconciliation
import com.elvozo.server.store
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
    private val desk = StoreDesk()

    @After fun stop() = desk.shutdown()

    @Test fun ownerReadsReconciliationSummary() {
        val today = NativeReconciliationData.today()
        listOf(today.minusDays(1) to 500, today.minusDays(2) to 300).forEach { (date, sales) ->
            desk.server.state.store.reconciliations += Reconciliation(desk.store.id, date.toString(), "fucai", date.toEpochDay()).apply {
                payload = JSONObject().put("sales", JSONObject().put("ssq", sales)).put("expenses", JSONObject().put("expense", 50))
                    .put("accounts", JSONObject().put("cash", sales - 50))
            }
        }
        // As the feature catalog's "reconciliation" entry starts it: with no store, it takes the owner's.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(MainActivity.requestFeature(host, "reconciliation"))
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
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 0, 0)
        desk.until("the payment outcome") { desk.toasts().isNotEmpty() }
        assertTrue(desk.toasts().last(), desk.toasts().last().startsWith("支付结果待确认"))
        val order = desk.server.state.store.orders.values.single()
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
        form.window!!.decorView.tree().filterIsInstance<EditText>().first { it.hint == "门店地址" }.setText("人民路 8 号")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        desk.shows(screen.root, "地址：人民路 8 号")
        assertEquals("人民路 8 号", desk.server.state.store.profiles.getValue(desk.store.id).getString("address"))
        desk.tap(screen.root, "客户")
        desk.shows(screen.root, "李客户 · 普通")
    }

    @Test fun groupBuyCreatedAndJoined() {
        // As the workbench's "合买大厅" row starts it.
        val hall = desk.start(NativeGroupBuyActivity::class.java, NativeGroupBuyActivity.intent(desk.app))
        desk.tap(hall.root, "发起")
        listOf("合买标题" to "周末双色球", "期号" to "2026150", "方案总金额（元）" to "200", "总份数" to "100", "发起人认购份数" to "10")
            .forEach { (hint, value) -> desk.type(hall.root, hint, value) }
        listOf("截止时间", "开奖时间").forEach { label ->
            hall.root.tree().filterIsInstance<Button>().first { it.text.startsWith(label) }.performClick()
            desk.tap(ShadowDialog.getLatestDialog().window!!.decorView, "确定")
        }
        desk.tap(hall.root, "提交合买")
        desk.until("the group buy ${hall.root.texts()}") { desk.server.state.store.groupBuys.isNotEmpty() }
        val buy = desk.server.state.store.groupBuys.values.single()

        val customer = desk.server.state.createUser("13800000003", "password-3", "赵彩民")
        desk.signIn(customer)
        // As a shared group-buy card opens it.
        val shared = desk.start(NativeGroupBuyActivity::class.java, NativeGroupBuyActivity.intent(desk.app).putExtra("shared_group_buy_id", buy.id))
        desk.tap(shared.root, "参与合买")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        desk.type(sheet, "认购份数", "5")
        desk.tap(sheet, "确认登记")
        desk.until("the participation") { "已提交参与申请" in desk.toasts() }
        assertEquals(customer.id to 5.0, buy.orders.single().getLong("userId") to buy.orders.single().getDouble("shares"))
        // The detail re-reads itself after the join; the orders tab shows the new order once it has.
        desk.until("the order row") {
            shared.root.tree().filterIsInstance<Button>().first { it.text == "订单" }.performClick()
            shared.root.texts().contains("赵彩民 · 5.0份 · ¥10.0 · pending")
        }
    }
}
