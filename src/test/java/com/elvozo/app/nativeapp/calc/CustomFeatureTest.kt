/*
 * Checks that the K-line screen is drawn from a user's own custom lottery. The test creates a
 * user, grants lottery.custom.use and seeds four draws of a three-digit lottery into the server
 * state. It then signs the user in and opens the screen for that lottery.
 */
package com.elvozo.app.nativeapp.calc

import com.elvozo.app.nativeapp.NativeCustomFeatureActivity
import com.elvozo.app.nativeapp.calc.CalcTestSupport.context
import com.elvozo.app.nativeapp.calc.CalcTestSupport.text
import com.elvozo.app.nativeapp.calc.CalcTestSupport.waitUntil
import com.elvozo.server.CustomLottery
import com.elvozo.server.ElvozoServer
import com.elvozo.server.customLotteries
import com.elvozo.server.membership
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomFeatureTest {
    /**
     * The server replacement is started for each test instance and shut down after each test.
     */
    private val server: ElvozoServer = CalcTestSupport.startServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun personalLotteryKlineIsDrawnFromItsOwnDraws() {
        val user = server.state.createUser("13800000041", "secret-1", "个人K线")
        server.state.membership.grant(server.state, user.id, "lottery.custom.use", 30)
        val lottery = CustomLottery(server.state.newId("customLottery"), user.id, "digit3", "家庭三星")
        server.state.customLotteries.lotteries[lottery.id] = lottery
        // Issues are numbered 2025 followed by 1 to 4, so the last one is 20254, the cutoff the
        // screen must report.
        listOf(listOf(1, 2, 3), listOf(0, 0, 7), listOf(1, 5, 9), listOf(8, 1, 1)).forEachIndexed { index, draw ->
            server.state.customLotteries.addDraw(lottery, "2025${index + 1}", "2025-01-0${index + 1}", listOf(draw))
        }
        CalcTestSupport.signIn(server, user)
        val activity = Robolectric.buildActivity(NativeCustomFeatureActivity::class.java,
            NativeCustomFeatureActivity.intent(context, lottery.id, "kline")).setup().get()
        // The wait also stops on failure text, so a failed load ends quickly and the assertions
        // print what the screen showed.
        waitUntil("the K-line") { text(activity).contains("K线、遗漏和多期三图") || text(activity).contains("失败") }
        val shown = text(activity)
        assertTrue(shown, shown.contains("家庭三星"))
        assertTrue(shown, shown.contains("已自动加载4期 · 数据截止20254期 · 仅本账号可见"))
        assertTrue(shown, shown.contains("K线、遗漏和多期三图 · 4期"))
    }
}
