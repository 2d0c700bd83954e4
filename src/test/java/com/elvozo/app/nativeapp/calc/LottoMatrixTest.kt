/*
 * Runs the SSQ calculator's zone rotation matrix end to end. Reds and blues are set zone by zone,
 * and the calculate button is polled until the delayed option request enables it. The ticket
 * count, cost and coverage check of the result are then asserted. Finally, the blue-ball labels
 * are compared with how often each number appears in the server's seeded SSQ draws.
 */
package com.elvozo.app.nativeapp.calc

import android.os.Looper
import android.widget.Button
import java.time.Duration
import com.elvozo.app.nativeapp.NativeCalculatorActivity
import com.elvozo.app.nativeapp.calc.CalcTestSupport.choose
import com.elvozo.app.nativeapp.calc.CalcTestSupport.click
import com.elvozo.app.nativeapp.calc.CalcTestSupport.context
import com.elvozo.app.nativeapp.calc.CalcTestSupport.text
import com.elvozo.app.nativeapp.calc.CalcTestSupport.type
import com.elvozo.app.nativeapp.calc.CalcTestSupport.views
import com.elvozo.app.nativeapp.calc.CalcTestSupport.waitUntil
import com.elvozo.server.ElvozoServer
import com.elvozo.server.lottery
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SSQ/DLT rotation matrix of the calculator, against the server replacement's matrix and draws. */
@RunWith(RobolectricTestRunner::class)
class LottoMatrixTest {
    /**
     * A fresh server for each test, shut down by stop().
     */
    private val server: ElvozoServer = CalcTestSupport.startServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun fullMatrixOfTwoZonesAndTheNumbersHeat() {
        val activity = Robolectric.buildActivity(NativeCalculatorActivity::class.java, NativeCalculatorActivity.intent(context, "ssq")).setup().get()
        choose(activity, "工具", "旋转矩阵")
        // Reds 01-07 and blues 01 02 at 中6保6 / 中1保1, the full options: C(7,6) × 2 = 14 tickets.
        type(activity, "输入或粘贴红球", "1 2 3 4 5 6 7")
        click(activity, "设置")
        choose(activity, "分区", "蓝球")
        type(activity, "输入或粘贴蓝球", "1 2")
        click(activity, "设置")
        // The button is looked up again on every call instead of keeping one reference.
        val calculate = { views(activity).filterIsInstance<Button>().first { it.contentDescription == "计算分区旋转矩阵" } }
        // The workbench waits 180 ms after the last change before it asks for options.
        waitUntil("both zones' options") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); calculate().isEnabled }
        // Each poll before this advanced the main looper 200 ms, past that delay, until the button
        // was enabled.
        calculate().performClick()
        waitUntil("the matrix") { text(activity).contains("覆盖验证通过") }
        assertTrue(text(activity), text(activity).contains("覆盖验证通过 · 14注"))
        // 14 tickets at 2 each make 28.
        assertTrue(text(activity), text(activity).contains("28元 · 两区覆盖验证通过"))
        // The blue balls carry how often each number came in the server's draws.
        val draws = server.state.lottery.games.getValue("ssq").draws
        // Index 6 is the blue ball, after the six reds, stored as a two-digit string.
        val blueOnes = draws.count { it.values[6] == "01" }
        waitUntil("the heat") { text(activity).contains("近${draws.size}期出现次数分三区") }
        val ball = views(activity).first { it.contentDescription?.startsWith("号码 01，") == true }
        assertTrue(ball.contentDescription.toString(), ball.contentDescription.endsWith("已选，近${draws.size}期出现${blueOnes}次"))
    }
}
