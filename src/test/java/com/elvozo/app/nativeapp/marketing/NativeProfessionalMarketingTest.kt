/*
 * Holds two tests. The first seeds an existing studio task straight into server state, opens the
 * store marketing hub, and climbs from the row's label to its clickable ancestor. It builds the
 * studio from the intent the hub started, enters content and accepts the quote. It then checks
 * that the server added a second task still awaiting payment and walks the tabs that list it.
 * Finally it moves the server clock by RENDER_MS while idling the main looper until the seeded
 * task reports completed. The second test feeds one long policy finding to
 * NativeMarketingPolicyPresentation.items and checks which field it is matched to.
 */
package com.elvozo.app.nativeapp.marketing

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.elvozo.app.nativeapp.NativeStoreMarketingActivity
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.nativeapp.NativeMarketingPolicyPresentation
import com.elvozo.app.nativeapp.NativeProfessionalMarketingActivity
import com.elvozo.app.nativeapp.admin.AdminConsole
import com.elvozo.app.nativeapp.admin.latestDialog
import com.elvozo.app.nativeapp.admin.press
import com.elvozo.app.nativeapp.admin.shows
import com.elvozo.app.nativeapp.admin.tap
import com.elvozo.app.nativeapp.admin.texts
import com.elvozo.app.nativeapp.admin.tree
import com.elvozo.server.RENDER_MS
import com.elvozo.server.StudioTask
import com.elvozo.server.studio
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * MARKETING-01/11/13/14/15: the studio, opened from the store marketing hub's row, quotes a video whose order stays
 * unpaid (去付款 on its delivery card) and shows a paid task the server runs to completion.
 */
@RunWith(RobolectricTestRunner::class)
class NativeProfessionalMarketingTest {
    private val console = AdminConsole()

    @After fun stop() { AuthStore.clear(console.app); console.shutdown() }

    @Test fun quotesAnUnpaidVideoAndShowsAPaidTask() {
        val owner = console.user("13900000006", "店主戊").also(console::signIn)
        val store = console.server.state.createStore(owner.id, "戊号彩票店")
        // A task already paid for (payments stay unpaid in the app) is run and shown.
        val request = JSONObject().put("settings", JSONObject().put("source", "新品到店，买一送一"))
        val start = console.server.state.now()
        // The task is stamped 1_000 ms before start, so once the clock is later set to start +
        // RENDER_MS, more than RENDER_MS separates the two.
        console.server.state.studio.tasks["pm-1"] = StudioTask("pm-1", owner.id, "r-1", request, start - 1_000)
        val hub = Robolectric.buildActivity(NativeStoreMarketingActivity::class.java,
            NativeStoreMarketingActivity.intent(console.app, store.id, store.name)).setup().get()
        console.shows(hub, "专业营销")
        var row: View = hub.window.decorView.tree().filterIsInstance<TextView>().first { it.text.toString() == "专业营销" }
        // The label itself is not clickable, so the loop climbs parents until it reaches the
        // clickable row. The cast would throw if it climbed past the view tree without finding
        // one.
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        val studio = Robolectric.buildActivity(NativeProfessionalMarketingActivity::class.java,
            shadowOf(hub).nextStartedActivity).setup().get()
        console.shows(studio, "开始创作")
        studio.window.decorView.tree().filterIsInstance<EditText>().first { it.contentDescription == "创作内容" }
            .setText("周末门店开业酬宾，进店有礼")
        console.tap(studio, "生成视频")
        // latestDialog can throw before any dialog exists, so runCatching turns that into false
        // and the wait keeps polling.
        console.until("the quote") { runCatching { latestDialog().isShowing }.getOrDefault(false) }
        assertEquals("本次视频 ¥18.00 · 12 秒，付款后开始制作", shadowOf(latestDialog()).message.toString())
        latestDialog().press()
        // Accepting the quote must add the order to the one seeded task, bringing the count to
        // two.
        console.until("the order") { console.server.state.studio.tasks.size == 2 }
        assertEquals("AWAITING_PAYMENT", console.server.state.studio.tasks.values.last().payment!!.getString("status"))
        console.tap(studio, "创作")
        console.shows(studio, "等待付款")
        assertTrue(studio.texts().contains("去付款"))
        console.tap(studio, "查看任务")
        console.tap(studio, "待付款")
        console.shows(studio, "去付款")
        // Under the unpaid filter, the seeded task's source text must not appear, so only the new
        // unpaid order is listed.
        assertFalse(studio.texts().any { it.contains("新品到店") })
        console.tap(studio, "全部")
        console.server.state.clock = { start + RENDER_MS }
        // The task list polls on the main looper's clock.
        console.until("the finished task") {
            // Each check advances the main looper's clock by one second, letting the list's
            // delayed polls run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Completion is read from the activity's loaded jobs array: any entry with status
            // completed ends the wait.
            studio.boot!!.getJSONArray("jobs").let { jobs -> (0 until jobs.length()).any { jobs.getJSONObject(it).optString("status") == "completed" } }
        }
        studio.openScreen("任务")
        // The task row is found by a clickable view whose description contains the seeded source
        // text.
        studio.window.decorView.tree().filter { it.isClickable && it.contentDescription?.contains("新品到店") == true }.first().performClick()
        console.shows(studio, "新品到店，买一送一")
        console.shows(studio, "保存到手机")
    }

    @Test fun aLongPolicyQuoteIsStillFoundInTheCopy() {
        // The quote is 172 characters long ("稳赚" plus 170 repeats). It sits inside the second
        // Sources argument, after a short prefix.
        val quote = "稳赚" + "好".repeat(170)
        val finding = JSONObject().put("code", "PROHIBITED_PHRASE").put("reason", "承诺收益").put("quote", quote)
        val item = NativeMarketingPolicyPresentation.items(JSONArray().put(finding),
            NativeMarketingPolicyPresentation.Sources("开业酬宾", "进店有礼，$quote", "")).single()
        // "正文" names the body-text source, which is the only argument that contains the quote.
        assertEquals("正文", item.sourceField)
        assertTrue(item.replaceable)
    }
}
