/*
 * Shows one personal lottery's saved draw history in one of three views (K-line charts, a trend
 * chart or an AI recommendation), all built from one dataset fetched from the custom-lotteries
 * API. onResume checks entitlement, loads the data and starts a polling loop. load decodes the
 * response off the main thread and calls render, which rebuilds the body for the selected view and
 * control values. Two counters discard stale work: generation tags each load and modelRevision
 * tags each render, and a result is applied only while its ticket still matches. Every entry point
 * first checks that the signed-in identity is still the one captured at creation, and closes the
 * screen if it is not.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appTextColor

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class NativeCustomFeatureActivity : Activity() {
    /**
     * A SupervisorJob keeps one failed child from cancelling the others, and Main.immediate lets a
     * launched block start at once when already on the main thread; the scope is cancelled only in
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Lazy because owner is lateinit and only assigned in onCreate, so the client must not be
     * built before then.
     */
    private val api by lazy { NativeApiClient(this, owner = owner) }
    private val trendEngine by lazy { NativeDesktopTrendEngine(this) }
    private val modelEngine by lazy { NativeLotteryModelEngine(this) }
    /**
     * Identity captured once in onCreate; sameOwner compares the current login against it.
     */
    private lateinit var owner: AuthStore.Snapshot
    /**
     * Raised by each load, by onDestroy and by an identity change; a load applies its result only
     * if its ticket still equals this value.
     */
    private var generation = 0
    /**
     * Raised by each render, by onDestroy and by an identity change; chart and model callbacks
     * carrying an older ticket are ignored.
     */
    private var modelRevision = 0
    private var lotteryId = 0L
    private var dataset: NativeCustomFeatureDataset? = null
    /**
     * Key of the visible view, always one of the keys in NativeCustomFeatureData.views once
     * onCreate has passed its check.
     */
    private var view = "kline"
    private var loadJob: Job? = null
    private var polling: Job? = null
    private var renderJob: Job? = null
    /**
     * Meaningful only once permissionChecked is true; before that, render shows a waiting message
     * instead of either result.
     */
    private var customAccess = false
    private var permissionChecked = false
    private var periods = 60
    /**
     * Start values are placeholders that chartControls clamps into the game's zone on every K-line
     * render; for a zone of 1..33, observed 0 becomes 1.
     */
    private var observed = 0
    private var threshold = 1
    private var trendForm = "DM"
    private var trendView = "trend"
    /**
     * These three are reset to null at the start of every render and set again only when that
     * render's result arrives for the current ticket.
     */
    private var aiModel: JSONObject? = null
    private var trendChart: NativeDesktopTrendView? = null
    private var linkedChart: NativeLinkedChartView? = null
    private lateinit var heading: TextView
    private lateinit var status: TextView
    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init must run before snapshot so the stored identity is available to capture.
        AuthStore.init(this)
        owner = AuthStore.snapshot()
        lotteryId = intent.getLongExtra("lotteryId", 0L)
        // Saved state wins over the intent extra, so a view picked during the session survives
        // recreation.
        view = savedInstanceState?.getString("view") ?: intent.getStringExtra("private_view") ?: "kline"
        // require throws on a missing id or unknown view key, so creation fails instead of showing
        // an empty screen.
        require(lotteryId > 0L && NativeCustomFeatureData.views.any { it.first == view }) {
            "个人彩种功能入口无效"
        }
        // Draws behind the system bars; the insets listener below adds the bar heights back into
        // the root padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor { AppColors.page }
            setPadding(dp(12), dp(8), dp(12), dp(12))
        }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(button("返回") { finish() }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(button("同步最新开奖") {
                // Sync runs only with custom access; otherwise the denial gate is shown and
                // rechecks permissions through its callback.
                if (customAccess) load(sync = true) else NativeMembershipGate.showDenied(this@NativeCustomFeatureActivity, "custom") { refreshPermissions() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        heading = label("正在读取个人彩种…", 18f)
        root.addView(heading)
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            NativeCustomFeatureData.views.forEach { (key, title) ->
                addView(button(title) { selectView(key) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        })
        status = label("", 13f)
        root.addView(status)
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Zero height with weight 1 makes the body take all the space left under the header rows.
        root.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // With a 24 dp status bar the top padding becomes 8 + 24 dp, keeping the buttons clear
            // of the bar.
            root.setPadding(dp(12), dp(8) + bars.top, dp(12), dp(12) + bars.bottom)
            insets
        }
    }

    override fun onResume() {
        super.onResume()
        // If the identity changed, sameOwner has already finished the screen, so no load or
        // polling starts.
        if (!sameOwner()) return
        refreshPermissions()
        load(sync = false)
        // Cancels any earlier loop so repeated resumes never leave two pollers running.
        polling?.cancel()
        // Re-checks permissions and reloads every five seconds while visible.
        polling = scope.launch {
            while (isActive) {
                delay(5_000)
                refreshPermissions()
                // Skipped while a load is in flight, because load cancels loadJob and would
                // otherwise abort a running sync.
                if (loadJob?.isActive != true) load(sync = false)
            }
        }
    }

    override fun onPause() {
        // Render jobs are not cancelled here; their results are still applied if their ticket is
        // current.
        polling?.cancel()
        loadJob?.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        // Bumping both counters makes any load or engine callback that arrives after destruction
        // fail its ticket check.
        generation++
        modelRevision++
        scope.cancel()
        trendEngine.destroy()
        modelEngine.destroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("view", view)
        super.onSaveInstanceState(outState)
    }

    private fun refreshPermissions() {
        NativeEntitlementStore.refresh(this, false) { access ->
            if (!sameOwner()) return@refresh
            // True on the first result or when access flips, so a five-second poll with unchanged
            // access does not rebuild the charts.
            val changed = !permissionChecked || customAccess != NativeMembership.allows(access, "custom")
            permissionChecked = true
            customAccess = NativeMembership.allows(access, "custom")
            if (changed && dataset != null) render()
        }
    }

    private fun load(sync: Boolean) {
        if (!sameOwner()) return
        // Only one load runs at a time; the ticket taken next identifies this one.
        loadJob?.cancel()
        val ticket = ++generation
        if (dataset == null) status.text = "正在自动加载已保存的开奖历史…"
        loadJob = scope.launch {
            try {
                // A non-object body fails the cast, which the generic handler below reports like
                // any other failure.
                val response = api.request("/api/custom-lotteries/$lotteryId").json as JSONObject
                var payload = withContext(Dispatchers.Default) { NativeCustomFeatureData.decode(response, lotteryId) }
                // A sync refreshes from the source only when the dataset has a non-blank source
                // url; otherwise it just reloads.
                if (sync && payload.source?.optString("url").orEmpty().isNotBlank()) {
                    status.text = "正在按保存的选位同步最新开奖…"
                    // Asks the server to refresh from the saved source, then fetches and decodes
                    // the lottery again.
                    api.request("/api/custom-lotteries/$lotteryId/refresh-source", "POST", JSONObject())
                    val refreshed = api.request("/api/custom-lotteries/$lotteryId").json as JSONObject
                    payload = withContext(Dispatchers.Default) { NativeCustomFeatureData.decode(refreshed, lotteryId) }
                }
                // Checked after every suspension, since a newer load or an identity change may
                // have happened meanwhile.
                if (ticket != generation || !sameOwner()) return@launch
                // A template outside the account's version throws here and ends in the failure
                // message below.
                require(NativeCustomLotteryData.templateAllowed(owner.lotteryVersion, payload.lottery.templateKey)) { "当前账号未开通该模板所属版本" }
                val changed = payload.fingerprint != dataset?.fingerprint
                dataset = payload
                heading.text = payload.lottery.name + if (payload.positionLabel.isBlank()) "" else " · ${payload.positionLabel}"
                status.text = "已自动加载${payload.rows.size}期 · 数据截止${payload.latest?.period ?: "暂无"}期 · 仅本账号可见"
                // Re-renders only on new data, an empty body or an explicit sync, so routine polls
                // leave the charts and their viewports alone.
                if (changed || body.childCount == 0 || sync) render()
            } catch (error: CancellationException) {
                // Rethrown so cancellation ends the coroutine quietly instead of showing an error.
                throw error
            } catch (error: Exception) {
                if (!sameOwner()) return@launch
                // Only the latest load reports; the retry button appears only when nothing has
                // loaded yet, otherwise earlier data stays visible.
                if (ticket == generation) {
                    status.text = "个人彩种读取失败：${error.message}"
                    if (dataset == null) body.apply {
                        removeAllViews()
                        addView(button("重新读取") { load(false) })
                    }
                }
            }
        }
    }

    private fun selectView(next: String) {
        // Tapping the current view's button does nothing, which avoids a pointless rebuild.
        if (next == view) return
        view = next
        render()
    }

    private fun sameOwner(): Boolean {
        if (AuthStore.isCurrentIdentity(owner)) return true
        // Invalidates both tickets and clears the data, then closes the screen; callers stop when
        // it returns false.
        generation++
        modelRevision++
        dataset = null
        body.removeAllViews()
        heading.text = "账号已变化"
        status.text = "请使用当前账号重新打开个人彩种"
        finish()
        return false
    }

    private fun render() {
        if (!sameOwner()) return
        val current = dataset ?: return
        // Stops the previous computation in both engines before the body is cleared, so no old
        // chart lands in the new layout.
        renderJob?.cancel()
        trendEngine.cancel()
        modelEngine.cancel()
        val ticket = ++modelRevision
        body.removeAllViews()
        trendChart = null
        linkedChart = null
        aiModel = null
        // Checks run in order: permission not yet known, access denied, no rows, then the chosen
        // view.
        if (!permissionChecked) {
            body.addView(label("正在确认个人彩种权限…"))
            return
        }
        if (!customAccess) {
            body.addView(label("当前账号未开通个人彩种功能，或权限暂时无法确认。"))
            body.addView(button("重新校验权限") { refreshPermissions() })
            return
        }
        if (current.rows.isEmpty()) {
            body.addView(label("尚无个人开奖记录，请点击同步最新开奖或返回更新开奖链接。"))
            return
        }
        // The key check in onCreate ensures first finds a match here.
        val title = NativeCustomFeatureData.views.first { it.first == view }.second
        body.addView(label("$title · ${current.lottery.name}", 17f))
        when (view) {
            "kline" -> renderKline(current, ticket)
            "trend" -> renderTrend(current, ticket)
            "ai" -> renderAi(current, ticket)
        }
    }

    private fun chartControls(current: NativeCustomFeatureDataset, trend: Boolean) {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Builds one labelled spinner; each change sets its field and calls render, which rebuilds
        // the whole body including these controls.
        fun choice(title: String, values: List<Pair<String, String>>, selected: String, change: (String) -> Unit) {
            val box = LinearLayout(this@NativeCustomFeatureActivity).apply { orientation = LinearLayout.VERTICAL }
            box.addView(label(title, 12f))
            val controlWidget = Spinner(this@NativeCustomFeatureActivity)
            controlWidget.adapter = ArrayAdapter(this@NativeCustomFeatureActivity, android.R.layout.simple_spinner_dropdown_item, values.map { it.second })
            // A value missing from the list falls back to the first entry.
            controlWidget.setSelection(values.indexOfFirst { it.first == selected }.coerceAtLeast(0))
            controlWidget.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val next = values[position].first
                    // The spinner reports its preset position when first laid out; comparing with
                    // selected keeps that from starting an endless render loop.
                    if (next != selected) change(next)
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
            box.addView(controlWidget, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)))
            row.addView(box, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        choice("显示期数", listOf(18, 30, 60, 120, 300).map { it.toString() to "${it}期" }, periods.toString()) { periods = it.toInt(); render() }
        if (trend) {
            // Without star only the first trend view is offered.
            choice("走势图", if (current.star == null) NativeDesktopTrendData.views.take(1) else NativeDesktopTrendData.views, trendView) { trendView = it; render() }
            // The form picker appears only for the plain trend view of a game with star.
            if (trendView == "trend" && current.star != null) choice("形态", listOf("DM" to "胆码", "DX" to "大小", "DS" to "单双", "HZ" to "和值", "HW" to "合尾", "KD" to "跨度"), trendForm) { trendForm = it; render() }
        } else {
            val zone = NativeOmissionData.zonesForGame(current.game).first()
            observed = observed.coerceIn(zone.minimum, zone.maximum)
            // The hit count is capped by star, or else the zone's draw count; with star 3 the
            // choices are 1 to 3.
            threshold = threshold.coerceIn(1, current.star ?: zone.drawCount)
            choice("观察号码", (zone.minimum..zone.maximum).map { it.toString() to it.toString() }, observed.toString()) { observed = it.toInt(); render() }
            choice("至少命中", (1..(current.star ?: zone.drawCount)).map { it.toString() to "${it}次" }, threshold.toString()) { threshold = it.toInt(); render() }
        }
        // Scrolls sideways when the spinners are wider than the screen.
        body.addView(HorizontalScrollView(this).apply { addView(row) })
    }

    private fun renderKline(current: NativeCustomFeatureDataset, ticket: Int) {
        chartControls(current, trend = false)
        val note = label("正在用已保存的${current.rows.size}期开奖计算三图…", 13f)
        body.addView(note)
        renderJob = scope.launch {
            try {
                // All three series are computed on a background thread from one report, so the
                // three charts share the same bars.
                val result = withContext(Dispatchers.Default) {
                    val report = NativeCustomFeatureData.kline(current, observed, threshold, periods)
                    Triple(report, NativeLinkedChartData.omissionSeries(report), NativeMultiPeriodData.series(report))
                }
                // The result is attached only if no later render or identity change happened
                // meanwhile.
                if (ticket == modelRevision && sameOwner()) {
                    note.text = "K线、遗漏和多期三图 · ${result.first.bars.size}期 · 原始号码与本彩种一致"
                    val chart = NativeLinkedChartView(this@NativeCustomFeatureActivity).apply {
                        contentDescription = "个人彩种K线三图"
                        setReports(result.first, result.second, result.third, NativeChartIndicatorData.normalize(null), NativeChartDisplaySettings(), 1f)
                    }
                    linkedChart = chart
                    body.addView(chart, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failure is shown only while this render is still the current one.
                if (ticket == modelRevision) note.text = "个人K线计算失败：${error.message}"
            }
        }
    }

    private fun renderTrend(current: NativeCustomFeatureDataset, ticket: Int) {
        chartControls(current, trend = true)
        val settings = NativeDesktopTrendSettings(
            game = current.game,
            view = trendView,
            form = trendForm,
            periods = periods,
            positions = (0 until (current.star ?: 3)).toList(),
        )
        val note = label("正在使用个人开奖生成走势图…", 13f)
        body.addView(note)
        // The engine reports through a callback, which checks the ticket as the coroutine paths
        // do.
        trendEngine.render(NativeCustomFeatureData.trendInput(current, settings)) { result ->
            if (ticket != modelRevision || !sameOwner()) return@render
            result.fold(
                onSuccess = { report ->
                    note.text = "已载入${report.sourceCount}期个人数据 · 最新${current.latest?.period}期"
                    trendChart = NativeDesktopTrendView(this).apply {
                        contentDescription = "个人彩种走势图"
                        setReport(report, settings)
                    }
                    body.addView(trendChart, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                },
                onFailure = { note.text = "个人走势图计算失败：${it.message}" },
            )
        }
    }

    private fun renderAi(current: NativeCustomFeatureDataset, ticket: Int) {
        val note = label("正在根据${current.rows.size}期个人开奖生成推荐…", 13f)
        body.addView(note)
        val input = NativeCustomFeatureData.recommendationInput(current)
        // The model is a JSON object; when its ready flag is false, only its message is shown.
        modelEngine.render(input) { result ->
            if (ticket != modelRevision || !sameOwner()) return@render
            result.fold(
                onSuccess = { model ->
                    aiModel = model
                    if (model.optBoolean("ready")) {
                        note.text = "个人AI推荐 · 数据截止${model.getString("sourcePeriod")}期 · ${model.getInt("sampleSize")}期样本"
                        val zones = model.getJSONArray("zones")
                        for (index in 0 until zones.length()) {
                            val zone = zones.getJSONObject(index)
                            val values = zone.getJSONArray("values")
                            // Each zone becomes one large line of its values joined by spaces.
                            body.addView(label("${zone.getString("name")}：${(0 until values.length()).joinToString(" ") { values.getInt(it).toString() }}", 23f))
                        }
                        body.addView(label("近${model.optInt("tested")}期逐期检验，相符${model.optInt("hits")}期。", 14f))
                        body.addView(label(model.optString("methodology"), 13f))
                    } else note.text = model.optString("message")
                },
                onFailure = { note.text = "个人AI计算失败：${it.message}" },
            )
        }
    }

    private fun label(text: String, sizeValue: Float = 15f) = TextView(this).apply {
        this.text = text
        textSize = sizeValue
        appTextColor { AppColors.text }
        setPadding(0, dp(6), 0, dp(6))
        // Selectable so the user can copy numbers and messages.
        setTextIsSelectable(true)
    }

    private fun button(text: String, action: () -> Unit) = Button(this).apply {
        appControlTheme()
        this.text = text
        textSize = 14f
        // isAllCaps off keeps titles as written, and the zero minimum widths let short labels stay
        // narrow while keeping a 48 dp height.
        isAllCaps = false
        minWidth = 0
        minimumWidth = 0
        minHeight = dp(48)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        setOnClickListener { action() }
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 12 dp gives 33.5, which truncates to 33.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()

    companion object {
        // Builds the launch intent with the two extras that onCreate reads and validates.
        fun intent(context: Context, id: Long, view: String): Intent = Intent(context, NativeCustomFeatureActivity::class.java)
            .putExtra("lotteryId", id)
            .putExtra("private_view", view)
    }
}
