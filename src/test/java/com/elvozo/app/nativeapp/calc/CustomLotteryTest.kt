/*
 * Drives the personal-lottery screen under Robolectric against an in-process server. It checks
 * that users without the "lottery.custom.use" grant are refused. It also checks that a lottery's
 * own draws, written straight into server state, feed its calculator search, K-line, trend table,
 * paste research and racing chart. Each test grants the feature, seeds or creates a lottery, signs
 * in, then opens screens and follows the intents they start through the launching activity's
 * shadow. Screens load asynchronously, so most checks poll with waitUntil on the visible text or
 * on a report field before asserting.
 */
package com.elvozo.app.nativeapp.calc

import com.elvozo.app.nativeapp.NativeCalculatorActivity
import com.elvozo.app.nativeapp.NativeChartActivity
import com.elvozo.app.nativeapp.NativeDesktopTrendActivity
import android.os.Looper
import com.elvozo.app.nativeapp.NativeCustomLotteryActivity
import com.elvozo.app.nativeapp.NativeCustomResearchChartView
import com.elvozo.app.nativeapp.calc.CalcTestSupport.choose
import com.elvozo.app.nativeapp.calc.CalcTestSupport.click
import com.elvozo.app.nativeapp.calc.CalcTestSupport.context
import com.elvozo.app.nativeapp.calc.CalcTestSupport.text
import com.elvozo.app.nativeapp.calc.CalcTestSupport.type
import com.elvozo.app.nativeapp.calc.CalcTestSupport.waitUntil
import android.app.AlertDialog
import com.elvozo.server.CustomLottery
import com.elvozo.server.CustomZone
import org.robolectric.shadows.ShadowDialog
import com.elvozo.server.ElvozoServer
import java.time.Duration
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
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server and its
     * own user, and stop() shuts that server down afterwards.
     */
    private val server: ElvozoServer = CalcTestSupport.startServer()
    /**
     * The user starts without the custom-lottery grant; each test signs in as this user before
     * opening a screen.
     */
    private val user = server.state.createUser("13800000031", "secret-1", "彩种用户")

    @After
    fun stop() = server.shutdown()

    /**
     * setup() takes the activity through create, start and resume, so its first load is already
     * under way when the test starts polling.
     */
    private fun open() = Robolectric.buildActivity(NativeCustomLotteryActivity::class.java, NativeCustomLotteryActivity.intent(context)).setup().get()

    @Test
    fun personalLotteriesStayClosedWithoutTheGrant() {
        CalcTestSupport.signIn(server, user)
        val activity = open()
        waitUntil("the refusal") { text(activity).contains("个人彩种需要开通并经平台审核后使用") }
        // Refusal must leave the server with no lottery at all.
        assertTrue(server.state.customLotteries.lotteries.isEmpty())
    }

    @Test
    fun createdLotteryOpensItsCalculatorOverItsOwnDraws() {
        server.state.membership.grant(server.state, user.id, "lottery.custom.use", 30)
        CalcTestSupport.signIn(server, user)
        val activity = open()
        waitUntil("the list") { text(activity).contains("新建彩种") }
        click(activity, "新建彩种")
        // Only the name is filled in, so the lottery takes the screen's default template, which
        // the assertion below expects to be "digit3".
        type(activity, "彩种名称", "我的三星")
        click(activity, "保存")
        // "共0期" marks the saved lottery's detail with no draws yet.
        waitUntil("the saved lottery") { text(activity).contains("共0期") }
        // single() also fails if saving created more than one lottery.
        val saved = server.state.customLotteries.lotteries.values.single()
        assertEquals("digit3", saved.templateKey)
        // Draws go straight into server state after saving. Periods are "2025" plus the 1-based
        // index with no padding (20251, 20252, 20253), and each draw holds a single zone.
        listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(1, 2, 3)).forEachIndexed { index, draw ->
            server.state.customLotteries.addDraw(saved, "2025${index + 1}", "2025-01-0${index + 1}", listOf(draw))
        }
        // Back on the list, the subtitle must count the three draws that were added directly to
        // the server.
        click(activity, "返回列表")
        waitUntil("the list") { text(activity).contains("模拟研究型 · 3期") }
        // The label clicked is the name and the subtitle joined by a newline.
        click(activity, "我的三星\n3星定位功能 · 模拟研究型 · 3期")
        waitUntil("the detail") { text(activity).contains("共3期") }
        click(activity, "计算器")
        // The calculator is built from the intent the detail screen started, so it gets whatever
        // lottery reference that intent carries.
        val calculator = Robolectric.buildActivity(NativeCalculatorActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertTrue(text(calculator).contains("我的三星计算器"))
        // The history search reads the lottery's own three draws, not the official ones.
        click(calculator, "搜索")
        waitUntil("the search") { text(calculator).contains("我的三星单选") || text(calculator).contains("搜索失败") }
        // The trailing newline ends the match at 3, so a longer number that starts with 3 would
        // not pass; the first argument prints the screen text on failure.
        assertTrue(text(calculator), text(calculator).contains("我的三星单选3\n"))
    }

    @Test
    fun klineAndTrendOfALotteryPlotItsOwnDraws() {
        server.state.membership.grant(server.state, user.id, "lottery.custom.use", 30)
        // The lottery goes into the map directly under its new id, skipping the create screen.
        val lottery = CustomLottery(server.state.newId("customLottery"), user.id, "digit3", "我的三星")
        server.state.customLotteries.lotteries[lottery.id] = lottery
        listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9), listOf(0, 1, 2)).forEachIndexed { index, draw ->
            server.state.customLotteries.addDraw(lottery, "2025${index + 1}", "2025-01-0${index + 1}", listOf(draw))
        }
        CalcTestSupport.signIn(server, user)
        val activity = open()
        waitUntil("the list") { text(activity).contains("4期") }
        click(activity, "我的三星\n3星定位功能 · 模拟研究型 · 4期")
        waitUntil("the detail") { text(activity).contains("共4期") }
        val periods = listOf("20251", "20252", "20253", "20254")
        click(activity, "K线")
        // nextStartedActivity hands out started intents in order, so the K-line intent is taken
        // here and the trend intent after the next click.
        val kline = Robolectric.buildActivity(NativeChartActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Rows are only read once the K-line report has loaded.
        waitUntil("the K-line") { kline.currentKlineReport != null }
        assertEquals(periods, kline.rows.map { it.period })
        assertTrue(text(kline).contains("我的三星 ▾"))
        click(activity, "走势")
        val trend = Robolectric.buildActivity(NativeDesktopTrendActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        waitUntil("the trend table") { trend.chart.report != null }
        assertEquals(periods, trend.chart.report!!.rows.map { it.period })
        assertTrue(text(trend).contains("我的三星"))
    }

    @Test
    fun pastedBetsAreReplayedOverTheLotterysDraws() {
        server.state.membership.grant(server.state, user.id, "lottery.custom.use", 30)
        val lottery = CustomLottery(server.state.newId("customLottery"), user.id, "digit3", "我的三星")
        server.state.customLotteries.lotteries[lottery.id] = lottery
        // The five draws are 123, 321, 456, 123 and 789.
        listOf(listOf(1, 2, 3), listOf(3, 2, 1), listOf(4, 5, 6), listOf(1, 2, 3), listOf(7, 8, 9)).forEachIndexed { index, draw ->
            server.state.customLotteries.addDraw(lottery, "2025${index + 1}", "2025-01-0${index + 1}", listOf(draw))
        }
        CalcTestSupport.signIn(server, user)
        val activity = open()
        waitUntil("the list") { text(activity).contains("5期") }
        click(activity, "我的三星\n3星定位功能 · 模拟研究型 · 5期")
        waitUntil("the detail") { text(activity).contains("共5期") }
        // The paste view waits 300 ms after the last edit.
        val settled = { what: String -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); text(activity).contains(what) }
        // settled advances the main looper 400 ms on each poll, past that delay, before reading
        // the text.
        type(activity, "粘贴号码", "123")
        // Straight 123 hits the first and fourth draws; the fifth missed.
        waitUntil("the research") { settled("粘贴统计") }
        // Worked: hits on 20251 and 20254 give 中2 and 挂3 out of 5; the last draw, 789, missed, so
        // the current miss run is 1.
        assertTrue(text(activity), text(activity).contains("粘贴统计：5期 · 中2期 · 挂3期 · 当前连挂1期"))
        assertTrue(text(activity), text(activity).contains("第20252期 · 挂 · 开奖 [[3,2,1]]"))
        // As a group bet it also takes 321.
        choose(activity, "出图方式", "组选")
        waitUntil("the group research") { settled("中3期") }
        // Group play adds 20252 (321), giving 中3 and 挂2; 789 still leaves the current run at 1.
        assertTrue(text(activity), text(activity).contains("粘贴统计：5期 · 中3期 · 挂2期 · 当前连挂1期"))
        val chart = CalcTestSupport.views(activity).filterIsInstance<NativeCustomResearchChartView>().single()
        // The chart's description ends with the span of all five periods, 20251 to 20255.
        assertTrue(chart.contentDescription.toString(), chart.contentDescription.endsWith("期号20251至20255"))
    }

    @Test
    fun racingGroupsAreChartedOverARacingSource() {
        server.state.membership.grant(server.state, user.id, "lottery.custom.use", 30)
        val racing = CustomLottery(server.state.newId("customLottery"), user.id, "racing", "我的赛车").apply {
            importedZones = listOf(CustomZone("名次", 1, 10, 10, false, true))
            dataMode = "historical-research"
            sourceUrl = "https://racing.example/history"
        }
        // Each draw seeded below is a full order of 1 to 10: the three leading ranks, then the
        // remaining numbers in ascending order. Periods run from 20250101 to 20250105.
        server.state.customLotteries.lotteries[racing.id] = racing
        // The first three ranks read 123, 213, 456, 3-10-5, 10-9-8: groups 123 and 305 hit the first and fourth.
        listOf(listOf(1, 2, 3), listOf(2, 1, 3), listOf(4, 5, 6), listOf(3, 10, 5), listOf(10, 9, 8)).forEachIndexed { index, lead ->
            server.state.customLotteries.addDraw(racing, "2025010${index + 1}", "2025-01-0${index + 1}", listOf(lead + (1..10).filter { it !in lead }))
        }
        CalcTestSupport.signIn(server, user)
        val calculator = Robolectric.buildActivity(NativeCalculatorActivity::class.java, NativeCalculatorActivity.intent(context, "fc3d")).setup().get()
        // Two 3-digit bets, typed into the field whose hint begins with that text.
        type(calculator, "每注3位，", "123 305")
        click(calculator, "计算")
        waitUntil("the count") { text(calculator).contains("共2注") }
        // The two counted bets become two racing groups.
        click(calculator, "转赛车")
        waitUntil("the racing groups") { text(calculator).contains("赛车号码 · 2组") }
        click(calculator, "赛车出图")
        // The positive button is then pressed without changing the picker's selection.
        waitUntil("the source picker") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // This lambda reads the content descriptions of whichever dialog is latest at the moment
        // it is called, which is the chart dialog once it has opened.
        val chartTitles = { CalcTestSupport.views(ShadowDialog.getLatestDialog().window!!.decorView).mapNotNull { it.contentDescription?.toString() } }
        waitUntil("the racing chart") { chartTitles().any { it.contains("当前遗漏") } }
        assertTrue(chartTitles().toString(), chartTitles().any { it.startsWith("我的赛车·前3名·2组计算号码") })
        // Worked: the groups hit draws 1 and 4 and miss draws 2, 3 and 5. That makes the current
        // omission 1 (draw 5) and the longest miss run 2 (draws 2 and 3).
        assertTrue(chartTitles().toString(), chartTitles().any { it.endsWith("当前遗漏1期·历史最大2期") })
    }
}
