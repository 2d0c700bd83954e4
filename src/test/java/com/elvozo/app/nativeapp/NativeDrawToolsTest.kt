/*
 * Covers the native draw, omission, number-set and video-picker screens and the paid-game gate
 * against an in-process server. Most tests open a screen by its catalog key through
 * requestFeature, replay the started intent so the real screen class is built, and poll the main
 * looper until the server's replies reach the views. Expected draw and omission values are
 * recomputed from the server's own draw data, so the checks follow whatever history it holds. Each
 * test gets a fresh server and host activity, and the server is shut down afterwards.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.elvozo.app.MainActivity
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.server.ElvozoServer
import com.elvozo.server.lottery
import com.elvozo.server.membership
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The draw, omission and number-set tools, opened by catalog key through MainActivity.requestFeature. */
@RunWith(RobolectricTestRunner::class)
class NativeDrawToolsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: ElvozoServer
    private lateinit var host: Activity

    @Before
    fun setUp() {
        server = ElvozoServer().start()
        server.pointApp(app)
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The lottery version is stored on the server user and in AuthStore alike, so the screens and
     * the server agree on which games the account sees.
     */
    private fun signIn(version: String): Long {
        val user = server.state.createUser("draw_user", "password1", "开奖用户", lotteryVersion = version)
        AuthStore.save(app, server.state.createSession(user), user.id, user.displayName, version)
        return user.id
    }

    /** Opens the screen that requestFeature started for key. */
    private fun open(key: String): Activity {
        // A true result must come with a started intent, which is taken from the host and rebuilt
        // as an activity of the class it names.
        assertTrue(MainActivity.requestFeature(host, key))
        val intent: Intent = shadowOf(host).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Replies come from other threads, so one idle is not enough: this idles, checks and sleeps in
     * turn, failing after 10 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Flattens the tree in pre-order, root first, so later filters see views in layout order.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun texts(activity: Activity) = views(activity.window.decorView).filterIsInstance<TextView>()

    @Test
    fun drawScreenListsLatestDrawsAndHistoryFromTheServer() {
        signIn("welfare")
        val screen = open("draw")
        // The ssq card appearing marks that the server's reply has been drawn.
        waitUntil { screen.window.decorView.findViewWithTag<View>("draw-card-ssq") != null }
        val headings = texts(screen).filter { it.tag == "draw-game-heading" }.map { it.text.toString() }
        // The welfare version shows its three games, each with its newest draw.
        assertEquals(listOf("福彩3D 2025036期", "双色球 2025036期", "快乐8 2025036期"), headings)
        screen.window.decorView.findViewWithTag<View>("draw-card-ssq").performClick()
        waitUntil { texts(screen).any { it.text.startsWith("第2025036期") } }
        val rows = texts(screen).map { it.text.toString() }.filter { it.matches(Regex("第\\d+期 · .*")) }
        // Expected history is the game's last 20 draws, newest first.
        val ssq = server.state.lottery.games.getValue("ssq").draws.takeLast(20).asReversed()
        assertEquals(ssq.map { "第${it.period}期 · ${it.date}" }, rows)
    }

    @Test
    fun omissionScreenComputesCurrentMaximumAndAverageOmission() {
        signIn("dual")
        val screen = open("omission-detail")
        waitUntil { texts(screen).any { it.text == "当前遗漏" } }
        // The omission window is the 30 most recent draws of the fc3d game.
        val window = server.state.lottery.games.getValue("fc3d").draws.takeLast(30)
        for (number in 0..9) {
            val hits = window.map { draw -> number.toString() in draw.values }
            // Hits become | and misses become . so splitting on | leaves the miss runs. Example:
            // miss, hit, miss, miss, hit, miss gives ".|..|." and runs ".", "..", ".": current
            // omission 1 from the last run, maximum 2.
            val runs = hits.joinToString("") { if (it) "|" else "." }.split('|')
            // Average is misses divided by hits plus one. For example, 26 misses and 4 hits give
            // 26/5 = 5.2, and a number never hit gets 30.0.
            val expected = listOf(
                runs.last().length,
                runs.maxOf { it.length },
                if (hits.none { it }) 30.0 else hits.count { !it }.toDouble() / (hits.count { it } + 1),
            )
            // A number's row is the parent of its two-digit label, and children 1 to 3 hold
            // current, maximum and average.
            val row = texts(screen).first { it.text == "%02d".format(number) }.parent as ViewGroup
            val cells = (1..3).map { (row.getChildAt(it) as TextView).text.toString() }
            // Locale.US fixes the decimal separator, so the average is compared with a dot.
            assertEquals(listOf("${expected[0]}", "${expected[1]}", String.format(Locale.US, "%.1f", expected[2])), cells)
        }
    }

    @Test
    fun omissionScreenShowsTheServersErrorForAGameOutsideTheVersion() {
        // The sports version lacks the game this screen asks for, and the test expects the message
        // and its error type shown together in one text.
        signIn("sports")
        val screen = open("omission-detail")
        waitUntil { texts(screen).any { it.text.contains("错误类型") } }
        assertTrue(texts(screen).any { it.text == "当前版本不提供该彩种\n错误类型：UNKNOWN" })
    }

    @Test
    fun numberSetToolComputesIntersectionUnionAndDifferenceAndRejectsAMalformedLine() {
        // No account is signed in, and results are read straight after each click without waiting.
        val screen = open("number-set")
        val buttons = views(screen.window.decorView).filterIsInstance<Button>()
        // Line one is 1 2 3 9, line two is 2 3 4 9, and line three holds 12, outside 00 to 09, so
        // it is ignored. That gives intersection {2,3,9}, union {1,2,3,4,9}, and first minus
        // second {1}.
        views(screen.window.decorView).filterIsInstance<EditText>().single().setText("1 2 3 9\n2 3 4 9\n3 12")
        val output = texts(screen).first { it.text == "输入至少两组有效号码后计算" }
        // Selects the operation, then calculates. The output TextView found before the first click
        // is read each time, so the tool must update that same view.
        fun run(operation: String): String {
            buttons.first { it.text == operation }.performClick()
            screen.window.decorView.findViewWithTag<Button>("native_number_set_calculate").performClick()
            return output.text.toString()
        }
        assertEquals("交集 3个：02 03 09", run("交集"))
        assertEquals("并集 5个：01 02 03 04 09", run("并集"))
        assertEquals("差集 1个：01", run("差集"))
        assertTrue(texts(screen).any { it.text == "已忽略无效行：第3行号码超出00至09范围" })
    }

    @Test
    fun unknownKeyOpensNothing() {
        assertFalse(MainActivity.requestFeature(host, "no-such-feature"))
        assertEquals(null, shadowOf(host).nextStartedActivity)
    }

    @Test
    fun videoPickerIntentIsHostedByMainActivity() {
        // Launched with the picker's intent, MainActivity forwards it, so the picker is the
        // activity it starts next.
        val main = Robolectric.buildActivity(MainActivity::class.java, NativeVideoPickerActivity.intent(host)).setup().get()
        assertEquals(NativeVideoPickerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun videoTemplateKeepsItsPlayAfterTheScreenIsRebuilt() {
        signIn("dual")
        val screen = Robolectric.buildActivity(NativeVideoPickerActivity::class.java).setup().get()
        views(screen.window.decorView).first { it.contentDescription == "福彩3D 福彩3D组三漫画" }.performClick()
        val status = texts(screen).first { it.contentDescription == "视频选号状态" }
        // The wait ends on either a failure or a generated message, and the selected play is
        // checked after both.
        waitUntil { status.text.startsWith("视频生成失败") || status.text.contains("已生成") }
        val play = views(screen.window.decorView).filterIsInstance<Spinner>().first { it.contentDescription == "视频选号玩法" }
        assertEquals("组三单式", play.selectedItem)
        // Drawing a new set must keep the game and play that the template chose.
        texts(screen).first { it.text.toString() == "换一组" }.performClick()
        assertTrue(status.text.toString(), status.text.startsWith("福彩3D · 组三单式"))
    }

    @Test
    fun membershipGateOpensAGameOnlyWhileTheServerHoldsAnActiveGrant() {
        val userId = signIn("dual")
        // refresh answers through a callback: done lets waitUntil idle until it fires, and answer
        // keeps the set it passed.
        fun refreshed(): Set<String>? {
            var answer: Set<String>? = null
            var done = false
            NativeEntitlementStore.refresh(host, true) { answer = it; done = true }
            waitUntil { done }
            return answer
        }
        var opened = 0
        // With no entitlements refreshed or granted, ensureGame returns false and does not run the
        // callback.
        assertFalse(NativePaidEntry.ensureGame(host, "ssq") { opened++ })
        assertEquals(emptySet<String>(), refreshed())
        assertFalse(NativePaidEntry.ensureGame(host, "ssq") { opened++ })
        // Grants ssq use for 30 days, so dlt below stays closed.
        server.state.membership.grant(server.state, userId, "lottery.ssq.use", 30)
        refreshed()
        assertTrue(NativePaidEntry.ensureGame(host, "ssq") { opened++ })
        assertFalse(NativePaidEntry.ensureGame(host, "dlt") { opened++ })
        val now = System.currentTimeMillis()
        // Moving the server clock 31 days ahead puts the 30-day grant past its end, so the next
        // refresh no longer opens ssq.
        server.state.clock = { now + 31 * 86_400_000L }
        refreshed()
        assertFalse(NativePaidEntry.ensureGame(host, "ssq") { opened++ })
        // Only the call made while the grant was active ran the callback.
        assertEquals(1, opened)
    }
}
