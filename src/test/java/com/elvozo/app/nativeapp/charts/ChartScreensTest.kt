/*
 * Exercises the chart screens under Robolectric with native graphics, building each activity as
 * the app builds it against an ElvozoServer that this test instance starts and points at the
 * application. The screens load on background work, so every test polls with waitUntil, which
 * drains the main looper between checks. Most expected values come from feeding the server's own
 * draws through the app's parsers and engines (NativeLotteryData, NativeKlineData,
 * NativeDesktopTrendEngine), so the screen is compared with the same code given the same data.
 * Helpers walk the view tree to find text, content descriptions and dialogs, and several tests
 * save PNG snapshots under target/.
 */
package com.elvozo.app.nativeapp.charts

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.elvozo.app.nativeapp.NativeChartActivity
import com.elvozo.app.nativeapp.NativeChartExportPlan
import com.elvozo.app.nativeapp.NativeDesktopGraphicActivity
import com.elvozo.app.nativeapp.NativeDesktopTrendActivity
import com.elvozo.app.nativeapp.NativeDesktopTrendData
import com.elvozo.app.nativeapp.NativeDesktopTrendEngine
import com.elvozo.app.nativeapp.NativeKl8PartitionActivity
import com.elvozo.app.nativeapp.NativeKl8PartitionCard
import com.elvozo.app.nativeapp.NativeLotteryActivity
import com.elvozo.app.nativeapp.NativeRotationMatrixActivity
import com.elvozo.app.nativeapp.NativeTrendWarmCache
import com.elvozo.app.nativeapp.NativeKlineData
import com.elvozo.app.nativeapp.NativeLotteryData
import com.elvozo.app.nativeapp.NativeHttpResponse
import com.elvozo.server.ElvozoServer
import com.elvozo.server.LotteryGame
import com.elvozo.server.lottery
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The chart screens, opened as the app opens them, against the server replacement's draws. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h860dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChartScreensTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a fresh instance for every test method, so each test starts its own server, and
     * state a test changes, such as a game emptied of draws, does not carry over to the next test.
     */
    private val server = ElvozoServer().start().also { it.pointApp(context) }

    /**
     * Shuts down the server that this instance started.
     */
    @After
    fun stop() = server.shutdown()

    /**
     * Polls for up to 20 seconds. Each round first runs everything queued on the paused main
     * looper, so results posted back from background work are visible, then tests the condition,
     * then sleeps 20 ms to let other threads progress. The condition is tested before the
     * deadline, so one that turns true on the last round still passes; otherwise check throws
     * IllegalStateException naming what.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Lists the root and all of its descendants depth-first, each parent before its children and
     * children in index order, so first { } returns the earliest match in that order. A
     * non-ViewGroup contributes only itself.
     */
    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Substring match on any TextView that isShown, meaning it and all its ancestors are visible,
     * so a longer label that contains the text also counts.
     */
    private fun shown(activity: Activity, text: String) = views(activity.window.decorView).any { (it as? TextView)?.text?.toString()?.contains(text) == true && it.isShown }

    /** The screen as drawn, saved under target/ to be looked at. */
    private fun picture(activity: Activity, name: String) {
        val root = activity.window.decorView
        // Sized to the decor view's current layout; createBitmap throws for a zero width or
        // height, so this needs a laid-out screen.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and mkdirs does nothing when the folder
        // already exists.
        File("target").mkdirs()
        // Overwrites any earlier snapshot with the same name.
        File("target/charts-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The draws of a game as the server gives them, read by the app's own parser. */
    private fun draws(game: String) = NativeLotteryData.history(NativeHttpResponse(200, "", JSONObject().put("rows",
        JSONArray(server.state.lottery.games.getValue(game).let { g -> g.draws.map(g::json) }))), Int.MAX_VALUE)

    /**
     * setup() runs create, start, resume and makes the window visible, but it does not wait for
     * the chart data, so callers poll afterwards.
     */
    private fun kline(route: String) = Robolectric.buildActivity(NativeChartActivity::class.java, NativeChartActivity.intent(context, route)).setup().get()

    /**
     * The expected report is computed with "main", 36 and 2, so this passes only while those match
     * what the screen uses for fc3d on first open. Bars are compared by period and hit flag, and
     * the last bar's end within 1e-9 because it is a floating-point value.
     */
    @Test
    fun klineScreenDrawsTheThreeChartsOfTheServerDraws() {
        val activity = kline("kline-fc3d")
        waitUntil("three charts") { activity.currentKlineReport != null && activity.linkedChart?.isShown == true }
        val expected = NativeKlineData.report(draws("fc3d"), "fc3d", "main", 36, 2)
        assertEquals(expected.bars.map { it.period to it.isHit }, activity.currentKlineReport!!.bars.map { it.period to it.isHit })
        assertEquals(expected.bars.last().end, activity.currentKlineReport!!.bars.last().end, 1e-9)
        picture(activity, "kline")
    }

    /**
     * Throws if no dialog has been shown yet, since getLatestDialog then returns null.
     */
    private fun dialogViews() = views(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * Exact text match, first in tree order; idling afterwards runs whatever the click posted
     * before the caller checks the result.
     */
    private fun clickInDialog(label: String) {
        dialogViews().first { (it as? TextView)?.text?.toString() == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Passes only once a visible TextView contains the whole label, including the time and the
     * bracketed time zone note.
     */
    @Test
    fun drawPageShowsWhenItsDataWasUpdatedInBeijingTime() {
        val activity = Robolectric.buildActivity(NativeLotteryActivity::class.java, NativeLotteryActivity.intent(context, "draw")).setup().get()
        waitUntil("update time") { shown(activity, "更新于 03-08 21:40（北京时间）") }
    }

    /**
     * The revision is read before the switch is flipped, so the wait below can tell the redraw
     * that follows the change from the first draw. The second screen is checked straight after
     * setup with no wait, so the saved setting must be in place as soon as the activity is
     * created.
     */
    @Test
    fun klineSettingsSwitchAnIndicatorAndTheChartRedraws() {
        val activity = kline("kline-ssq")
        waitUntil("three charts") { activity.currentKlineReport != null }
        val before = activity.chartRenderRevision
        activity.showSettings()
        dialogViews().filterIsInstance<Switch>().first { it.text.startsWith("BOLL") }.performClick()
        waitUntil("redraw") { activity.chartRenderRevision > before && activity.currentKlineReport != null }
        assertTrue(activity.chartIndicators.boll.enabled)
        // A new screen reads the saved settings.
        assertTrue(kline("kline-ssq").chartIndicators.boll.enabled)
    }

    @Test
    fun klineChartCopiesAsAnImage() {
        val activity = kline("kline-kl8")
        // A non-zero width means the chart is laid out, which the width comparison at the end
        // relies on.
        waitUntil("three charts") { activity.currentKlineReport != null && activity.linkedChart!!.width > 0 }
        views(activity.window.decorView).first { it.contentDescription == "图表设置" }.performClick()
        clickInDialog("复制三图")
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        // The copied image reaches the clipboard as a content URI, which is decoded below through
        // the content resolver.
        waitUntil("copied image") { clipboard.primaryClip?.getItemAt(0)?.uri != null }
        val uri = clipboard.primaryClip!!.getItemAt(0).uri
        val image = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        // Only the width is compared: the copy is as wide as the chart view on screen.
        assertEquals(activity.linkedChart!!.width, image.width)
    }

    /**
     * Replaces pl3 in this instance's server with a game that has no draws, so the screen has to
     * show its empty state and leave the report null.
     */
    @Test
    fun gameWithoutDrawsShowsTheScreensEmptyState() {
        server.state.lottery.games["pl3"] = LotteryGame("pl3", "排列3", emptyList())
        val activity = kline("kline-pl3")
        waitUntil("empty state") { shown(activity, "暂无开奖数据") }
        assertEquals(null, activity.currentKlineReport)
    }

    @Test
    fun desktopTrendScreenDrawsTheEngineTableOfTheServerDraws() {
        val activity = Robolectric.buildActivity(NativeDesktopTrendActivity::class.java, NativeDesktopTrendActivity.intent(context, "chart-pl5")).setup().get()
        waitUntil("trend table") { activity.chart.report != null && activity.chart.isShown }
        val report = activity.chart.report!!
        // Builds the expected table from the screen's own settings input plus the draws as rows of
        // period, date and integer values; String::toInt throws on any value that is not a number.
        val expected = NativeDesktopTrendData.decode(NativeDesktopTrendEngine.model(activity.settings.modelInput().put("rows",
            JSONArray(draws("pl5").map { row -> JSONObject().put("period", row.period).put("date", row.date).put("values", JSONArray(row.values.map(String::toInt))) }))))
        assertEquals(expected.rows.map { it.period }, report.rows.map { it.period })
        assertEquals(expected.rows.map { row -> row.cells.map { it.hit } }, report.rows.map { row -> row.cells.map { it.hit } })
        // The last row must be the latest draw, so no draws are dropped from the end.
        assertEquals(draws("pl5").last().period, report.rows.last().period)
        picture(activity, "desktop-trend")
    }

    /**
     * Opens a relation graph for fc3d and an atlas for ssq, waiting on each until its view is
     * shown.
     */
    @Test
    fun graphicScreensDrawTheRelationGraphAndTheAtlas() {
        val relation = Robolectric.buildActivity(NativeDesktopGraphicActivity::class.java, NativeDesktopGraphicActivity.intent(context, "fc3d", "relation")).setup().get()
        waitUntil("relation graph") { relation.graphic.isShown }
        picture(relation, "relation")
        views(relation.window.decorView).first { it.contentDescription == "图表设置" }.performClick()
        clickInDialog("关系核心详情")
        // 258 is one number of the 1000, so P(组六|核心) is 100% and P(核心|组六) 1/720.
        assertTrue(dialogViews().any { (it as? TextView)?.text?.toString()?.startsWith("组六 · 1组\n100.00% / 0.14%") == true })
        val atlas = Robolectric.buildActivity(NativeDesktopGraphicActivity::class.java, NativeDesktopGraphicActivity.intent(context, "ssq", "atlas")).setup().get()
        waitUntil("atlas") { atlas.graphic.isShown }
        picture(atlas, "atlas")
    }

    @Test
    fun kl8PartitionCardsShowTheLatestDrawsAndTheSimulation() {
        val activity = Robolectric.buildActivity(NativeKl8PartitionActivity::class.java, NativeKl8PartitionActivity.intent(context)).setup().get()
        // Exactly 24 cards: the 23 latest draws followed by one simulation card.
        waitUntil("cards") { views(activity.window.decorView).count { it is NativeKl8PartitionCard } == 24 }
        val cards = views(activity.window.decorView).filterIsInstance<NativeKl8PartitionCard>()
        // takeLast keeps draw order, so the cards must run from older to newer in tree order.
        assertEquals(draws("kl8").takeLast(23).map { it.period }, cards.dropLast(1).map { it.row.period })
        assertTrue(cards.last().row.simulation)
        picture(activity, "kl8-partition")
    }

    @Test
    fun rotationMatrixComputesAndVerifiesTheTickets() {
        val activity = Robolectric.buildActivity(NativeRotationMatrixActivity::class.java).setup().get()
        val spinners = views(activity.window.decorView).filterIsInstance<Spinner>()
        // setSelection does not call the listener right away, so the test calls onItemSelected
        // itself with position 1, making the option change take effect before the inputs are
        // filled.
        spinners.first().setSelection(1)
        spinners.first().onItemSelectedListener!!.onItemSelected(spinners.first(), null, 1, 1)
        val inputs = views(activity.window.decorView).filterIsInstance<EditText>()
        inputs[0].setText("01 02 03 04 05 06 07")
        inputs[1].setText("08")
        // Waits until every spinner after the first has a non-empty adapter, which the option
        // change and the numbers typed in fill.
        waitUntil("options") { views(activity.window.decorView).filterIsInstance<Spinner>().drop(1).all { it.adapter != null && it.adapter.count > 0 } }
        views(activity.window.decorView).first { (it as? TextView)?.text == "计算矩阵" }.performClick()
        // Full 7-number red option (中6保6) is listed first: C(7, 6) = 7 tickets, each with blue 08.
        waitUntil("tickets") { activity.matrixPlayCount > 0 }
        assertEquals(7, activity.matrixPlayCount)
        assertTrue(activity.output.text.startsWith("验证通过 · 7注"))
        // Every ticket has to end with the blue number typed into the second input.
        assertTrue(activity.matrixTickets.all { it.endsWith("+ 08") })
    }

    /**
     * Unlike clickInDialog, this only matches visible views, so hidden copies of the same label
     * are skipped.
     */
    private fun click(activity: Activity, label: String) {
        views(activity.window.decorView).first { (it as? TextView)?.text?.toString() == label && it.isShown }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun quickIndicatorEditorAppliesADigitRuleToTheCharts() {
        val activity = kline("kline-fc3d")
        waitUntil("three charts") { activity.currentKlineReport != null }
        views(activity.window.decorView).first { it.contentDescription == "应用指标" }.performClick()
        // Waits until the applied condition is a digit rule and the report carries that
        // condition's label, so the report below is the one redrawn with the rule rather than the
        // one from before it.
        waitUntil("rule applied") { activity.quickIndicatorCondition?.kind == "digit-rule" && activity.currentKlineReport?.conditionLabel == activity.quickIndicatorCondition?.label }
        // Recomputed with the screen's own condition object; only the hit flags are compared.
        val expected = NativeKlineData.report(draws("fc3d"), "fc3d", "main", 36, condition = activity.quickIndicatorCondition)
        assertEquals(expected.bars.map { it.isHit }, activity.currentKlineReport!!.bars.map { it.isHit })
    }

    @Test
    fun chartSearchCountsThePeriodsAfterAMatchingDraw() {
        val activity = kline("kline-ssq")
        waitUntil("three charts") { activity.currentKlineReport != null }
        // The field is found by its hint text, and 5 is typed without a leading zero.
        views(activity.window.decorView).filterIsInstance<EditText>().first { it.hint == "如 12-3 或 5" }.setText("5")
        click(activity, "单期搜索")
        val draft = activity.chartSearchSession.draft("ssq")
        // The draft is fetched once and polled until its search has finished and left samples.
        waitUntil("search") { !draft.running && draft.samples != null }
        // Rows whose previous draw has red 05.
        val rows = draws("ssq")
        // For example, if the draw at index 3 has 05 among its first six values, index 4 is
        // expected. The first draw cannot qualify because it has no previous draw, which is why
        // the range starts at 1.
        val expected = (1 until rows.size).filter { "05" in rows[it - 1].values.take(6) }
        assertEquals(expected, draft.samples!!.indices)
        // The status has to name the query and the same match count as the expected list.
        assertTrue(draft.status.startsWith("单期搜索 · 5 · 历史匹配${expected.size}次"))
    }

    @Test
    fun trendTableMarksRelationsAndComparisonOpens() {
        val activity = kline("kline-fc3d")
        waitUntil("three charts") { activity.currentKlineReport != null }
        // The tab is switched before the mode, since click only matches views that are shown.
        click(activity, "走势")
        click(activity, "重号")
        assertTrue("drop" in activity.relationModes)
        picture(activity, "trend-table")
        views(activity.window.decorView).first { it.contentDescription == "图表设置" }.performClick()
        clickInDialog("同屏对比")
        // The let on getLatestDialog keeps a null, before any dialog opens, from failing the wait.
        waitUntil("comparison") { ShadowDialog.getLatestDialog()?.let { dialog -> views(dialog.window!!.decorView).any { (it as? TextView)?.text?.contains("同屏") == true } } == true }
    }

    @Test
    fun comparisonPageCopiesOrSharesAsLongChartSlices() {
        val activity = kline("kline-fc3d")
        waitUntil("three charts") { activity.currentKlineReport != null }
        views(activity.window.decorView).first { it.contentDescription == "图表设置" }.performClick()
        clickInDialog("同屏对比")
        // Waits for the comparison page's copy control before any of the page is looked up.
        waitUntil("comparison") { dialogViews().any { it.contentDescription == "复制当前同屏三图长图" } }
        val comparison = ShadowDialog.getLatestDialog().window!!.decorView
        // Looks the control up again on every call and idles after the click, so each call opens a
        // fresh choice dialog for clickInDialog to use.
        val copyPage = { views(comparison).first { it.contentDescription == "复制当前同屏三图长图" }.performClick(); shadowOf(Looper.getMainLooper()).idle() }
        // The page is taller than one image holds, so it is offered band by band.
        val page = views(comparison).filterIsInstance<ScrollView>().first().getChildAt(0)
        // The expected bands come from the same export plan, applied to the scrolled content's
        // size rather than the dialog's.
        val slices = NativeChartExportPlan.slices(page.width, page.height)
        // With a single band the rest of the test would not show that the page is split, so the
        // page must need more than one.
        assertTrue(slices.size > 1)
        val height = { uri: Uri -> context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }.height }
        copyPage()
        // The second band is slices[1], since the list is zero-based.
        clickInDialog("复制第2段")
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        waitUntil("copied slice") { clipboard.primaryClip?.getItemAt(0)?.uri != null }
        assertEquals(slices[1].height, height(clipboard.primaryClip!!.getItemAt(0).uri))
        copyPage()
        clickInDialog("分享完整长图")
        waitUntil("shared slices") { shadowOf(activity).peekNextStartedActivity() != null }
        // The started intent holds the share intent in EXTRA_INTENT, in the way
        // Intent.createChooser wraps one, and the band images travel in its EXTRA_STREAM list.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Every shared image must have its band's height, in band order.
        assertEquals(slices.map { it.height }, shared.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map(height))
    }

    @Test
    fun desktopTrendShowsItsEmptyStateAndWarmsTheGraphicModels() {
        // Empties dlt in this instance's server so that trend screen shows its empty state.
        server.state.lottery.games["dlt"] = LotteryGame("dlt", "大乐透", emptyList())
        val empty = Robolectric.buildActivity(NativeDesktopTrendActivity::class.java, NativeDesktopTrendActivity.intent(context, "chart-dlt")).setup().get()
        waitUntil("empty state") { shown(empty, "当前彩种暂无开奖历史") }
        val activity = Robolectric.buildActivity(NativeDesktopTrendActivity::class.java, NativeDesktopTrendActivity.intent(context, "chart-fc3d")).setup().get()
        waitUntil("trend table") { activity.chart.report != null }
        waitUntil("warm history") { NativeTrendWarmCache.history("fc3d") != null }
        // The warmed history must equal the whole parsed history, not only a part of it.
        assertEquals(draws("fc3d"), NativeTrendWarmCache.history("fc3d"))
        // The key is computed from every field of this object, so it has to carry the same fields
        // and values that the warming code uses, or the lookup misses and the wait times out.
        val relation = JSONObject().put("game", "fc3d").put("kind", "relation").put("mode", "number")
            .put("numbers", "258").put("focusKey", "").put("detailKey", "").put("variants", JSONObject())
        waitUntil("warm relation model") { NativeTrendWarmCache.graphicModel(NativeTrendWarmCache.key(relation)) != null }
    }
}
