package com.elvozo.app.nativeapp.calc

import com.elvozo.app.nativeapp.NativeCalculatorActivity
import com.elvozo.app.nativeapp.NativeCustomLotteryActivity
import com.elvozo.app.nativeapp.calc.CalcTestSupport.click
import com.elvozo.app.nativeapp.calc.CalcTestSupport.context
import com.elvozo.app.nativeapp.calc.CalcTestSupport.text
import com.elvozo.app.nativeapp.calc.CalcTestSupport.type
import com.elvozo.app.nativeapp.calc.CalcTestSupport.waitUntil
import com.elvozo.server.ElvozoServer
import com.elvozo.server.customLotteries
import com.elvozo.server.membership
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomLotteryTest {
    private val server: ElvozoServer = CalcTestSupport.startServer()
    private val user = server.state.createUser("13800000031", "secret-1", "彩种用户")

    @After
    fun stop() = server.shutdown()

    private fun open() = Robolectric.buildActivity(NativeCustomLotteryActivity::class.java, NativeCustomLotteryActivity.intent(context)).setup().get()

    @Test
    fun personalLotteriesStayClosedWithoutTheGrant() {
        CalcTestSupport.signIn(server, user)
        val activity = open()
        waitUntil("the refusal") { text(activity).contains("个人彩种需要开通并经平台审核后使用") }
        assertTrue(server.state.customLotteries.lotteries.isEmpty())
    }

    @Test
    fun createdLotteryOpensItsCalculatorOverItsOwnDraws() {
        server.state.membership.grant(server.state, user.id, "lottery.custom.use", 30)
        CalcTestSupport.signIn(server, user)
        val activity = open()
        waitUntil("the list") { text(activity).contains("新建彩种") }
        click(activity, "新建彩种")
        type(activity, "彩种名称", "我的三星")
        click(activity, "保存")
        waitUntil("the saved lottery") { text(activity).contains("共0期") }
        val saved = server.state.customLotteries.lotteries.values.single()
        assertEquals("digit3", saved.templateKey)
        listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(1, 2, 3)).forEachIndexed { index, draw ->
            server.state.customLotteries.addDraw(saved, "2025${index + 1}", "2025-01-0${index + 1}", listOf(draw))
        }
        click(activity, "返回列表")
        waitUntil("the list") { text(activity).contains("模拟研究型 · 3期") }
        click(activity, "我的三星\n3星定位功能 · 模拟研究型 · 3期")
        waitUntil("the detail") { text(activity).contains("共3期") }
        click(activity, "计算器")
        val calculator = Robolectric.buildActivity(NativeCalculatorActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertTrue(text(calculator).contains("我的三星计算器"))
        // The history search reads the lottery's own three draws, not the official ones.
        click(calculator, "搜索")
        waitUntil("the search") { text(calculator).contains("我的三星单选") || text(calculator).contains("搜索失败") }
        assertTrue(text(calculator), text(calculator).contains("我的三星单选3\n"))
    }
}
