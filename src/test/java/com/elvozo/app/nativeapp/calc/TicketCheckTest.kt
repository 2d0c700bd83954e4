package com.elvozo.app.nativeapp.calc

import android.app.Activity
import com.elvozo.app.MainActivity
import com.elvozo.app.nativeapp.NativeTicketActivity
import com.elvozo.app.nativeapp.calc.CalcTestSupport.click
import com.elvozo.app.nativeapp.calc.CalcTestSupport.text
import com.elvozo.app.nativeapp.calc.CalcTestSupport.type
import com.elvozo.app.nativeapp.calc.CalcTestSupport.waitUntil
import com.elvozo.server.ElvozoServer
import com.elvozo.server.lottery
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TicketCheckTest {
    private val server: ElvozoServer = CalcTestSupport.startServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun pastedTicketIsMarkedAgainstItsDraw() {
        CalcTestSupport.signIn(server, server.state.createUser("13800000021", "secret-1", "核奖用户"))
        val draw = server.state.lottery.games.getValue("ssq").draws.first { it.period == "2025030" }
        val reds = draw.values.take(6)
        // Five of the drawn reds, one red that was not drawn, and the drawn blue: 5+1 (三等奖 3000) at 2倍.
        val miss = (1..33).map { it.toString().padStart(2, '0') }.first { it !in reds }
        val ticketReds = (reds.take(5) + miss).sorted()
        // The feature key the catalog gives the ticket check, as the app's feature router opens it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(MainActivity.requestFeature(host, "ticket"))
        val started = shadowOf(host).nextStartedActivity
        assertEquals(NativeTicketActivity::class.java.name, started.component!!.className)
        val activity = Robolectric.buildActivity(NativeTicketActivity::class.java, started).setup().get()
        type(activity, "例如", "中国福利彩票 双色球 2025030期 ${ticketReds.joinToString("+")} + ${draw.values[6]} [2倍]")
        click(activity, "按文字核奖")
        waitUntil("the check") { text(activity).contains("核奖完成") }
        val shown = text(activity)
        assertTrue(shown, shown.contains("检测到中奖 · ¥6000"))
        assertTrue(shown, shown.contains("三等奖  ·  1 注 × ¥3000 × 2 倍 = ¥6000"))
    }
}
