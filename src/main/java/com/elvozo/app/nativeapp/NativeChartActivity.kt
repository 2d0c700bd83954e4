/*
 * The K-line three-chart screen (K-line, omission and multi-period, linked on one period) of one
 * game, opened with the route "kline-<game>" or "three", and its number trend table. The history
 * comes from the server; the charts are prepared off the main thread for the current condition
 * (a quick indicator, or the chart number with its threshold), and only the newest render or pan
 * is shown. The bottom drawer holds the quick-indicator editor, the chart search and the number
 * statistics; the settings sheet changes indicators, periods and display; the menu copies, saves
 * or shares the charts and opens the same-screen comparison.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appTextColor
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most fields are internal so the click listeners and tasks in this package can read and change
 * them. Async results are checked against counters such as chartRenderRevision, or compared with
 * the requested game, so that results for an outdated condition are not shown.
 */
class NativeChartActivity : Activity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs. Main.immediate starts
     * launched blocks on the main thread, so they can touch views directly between their
     * withContext calls. onDestroy cancels the whole scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val palette = NativeChartPalette()
    /**
     * Placeholder until onCreate calls resetCondition, which sets the routed game or "fc3d".
     */
    internal var game = "fc3d"
    internal var zoneKey = "main"
    /**
     * resetCondition overwrites this from the saved quick indicator or from the per-game default
     * before anything reads it.
     */
    internal var chartNumber = 0
    internal var chartThreshold = 1
    /**
     * Passed unchanged into linkedRequest and into the default comparison condition in compare.
     */
    internal var chartMatchMode = "above"
    /** True for the linked K-line three-chart, false for the number trend table. */
    internal var trendMode = true
    /**
     * The loaded draw history of the current game. It is empty until load succeeds and is emptied
     * again when the game changes, so most methods return early when it is empty.
     */
    internal var rows: List<NativeDrawRow> = emptyList()
    /**
     * Set only by load from the load task's third result, and handed to every linked request.
     */
    private var kl8History: NativeKlineData.Kl8NumberHistory? = null
    /**
     * Set by showPrepared and by each finished pan, and cleared when the game changes.
     * updateChartViewport treats null as "rebuild everything", and the drawer title uses its
     * conditionLabel.
     */
    internal var currentKlineReport: NativeKlineReport? = null
    /**
     * Keeps the base data and window cache that pans cut new windows from without rebuilding the
     * charts.
     */
    private var prepared: NativePreparedLinkedCharts? = null
    /** Source index the charts end at; -1 means the latest draw. */
    internal var chartEndIndex = -1
    /**
     * Holds the keys "consecutive", "diagonal" and "drop" while they are switched on.
     * onKeyCategoryClick toggles them and resetCondition clears them.
     */
    internal val relationModes = mutableSetOf<String>()
    internal lateinit var title: TextView
    /**
     * Created lazily by the first showPrepared, so it stays null until linked charts have been
     * prepared once.
     */
    internal var linkedChart: NativeLinkedChartView? = null
    private lateinit var trendChart: NativeTrendChartView
    private lateinit var trendScroll: ScrollView
    internal var chartDrawer: NativeChartDrawerLayout? = null
    private lateinit var drawerBody: LinearLayout
    private lateinit var chartHost: FrameLayout
    private lateinit var status: TextView
    private lateinit var modeButton: TextView
    private lateinit var busy: ProgressBar
    /**
     * Every applyQuickIndicator call increments this and hands the new value to
     * runQuickIndicatorCalculation.
     */
    internal var quickIndicatorCalculationToken = 0L
    /**
     * Incremented each time the drawer settles. applyQuickIndicator captures it as a default
     * argument at call time.
     */
    internal var quickIndicatorInteractionRevision = 0L
    /**
     * True whenever the drawer settled at any open fraction above zero.
     */
    internal var quickIndicatorPanelOpen = false
    internal var quickIndicatorCondition: NativeQuickIndicatorCondition? = null
    /**
     * Lazy, so the store is built on first use; that happens in resetCondition during onCreate.
     */
    internal val quickIndicatorStore by lazy { NativeQuickIndicatorStore(this) }
    internal var quickEditor: NativeQuickIndicatorPanel? = null
    /**
     * Incremented by each compare call and passed to showQuickComparisonSeries.
     */
    internal var quickComparisonToken = 0L
    /**
     * Incremented by every render. A pan captures the value and drops its result if a render
     * happened in the meantime.
     */
    internal var chartRenderRevision = 0L
    /**
     * Incremented by each search submission and passed to the search task.
     */
    internal var chartSearchRevision = 0L
    internal val chartSearchSession = NativeChartSearchSession()
    /**
     * Released in onDestroy if one was created.
     */
    internal var patternEngine: NativeChartPatternEngine? = null
    /**
     * Reset to null with every new game and passed into each linked request.
     */
    internal var klineRelationNumber: Int? = null
    private val settingsStore by lazy { NativeChartSettingsStore(this) }
    /**
     * Replaced by settingsStore.load in onCreate. The getters below read it on each access, so
     * they follow every saveSettings.
     */
    private var chartSettings = NativeChartSettings()
    internal val chartIndicators get() = chartSettings.indicators
    internal val chartDisplay get() = chartSettings.display
    internal val chartPeriods get() = chartSettings.periods
    /**
     * Linked-chart zoom, updated from the view's zoom callback and handed back on the next
     * setReports, so a rebuild keeps the user's zoom.
     */
    private var zoom = 1f
    /**
     * The trend table's tool, width and zoom live only in this activity. The width is also written
     * into the stored drawing style.
     */
    private var trendTool = NativeTrendDrawingType.SELECT
    private var trendWidth = 2f
    private var trendZoom = 1f
    private val drawingStore by lazy { NativeTrendDrawingStore(this) }
    private val personal by lazy { NativePersonalLottery(this) }
    /**
     * Each of these three jobs is cancelled before it is replaced, so at most one load, one render
     * and one pan are running.
     */
    private var loadJob: Job? = null
    private var renderJob: Job? = null
    private var panJob: Job? = null
    /**
     * Only one of each popup is kept; the older one is dismissed before a new one is shown, and
     * all are dismissed in onDestroy.
     */
    private var panel: Dialog? = null
    private var quickPopup: PopupWindow? = null
    private var copyPopup: NativeChartCopyPopup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing route falls back to "three", the default game.
        val route = intent.getStringExtra(EXTRA_ROUTE) ?: "three"
        // Only routes starting with "kline-" name a game. For example, "kline-ssq" gives "ssq",
        // while "three" gives null.
        val routed = route.removePrefix("kline-").takeIf { route.startsWith("kline-") }
        // An unknown or missing key falls back to "fc3d". For example, "kline-xyz" resolves to
        // fc3d.
        resetCondition(routed?.takeIf { key -> NativeDesktopTrendData.games.any { it.first == key } } ?: "fc3d")
        chartSettings = settingsStore.load()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; appBackgroundColor { palette.background } }
        val bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; appBackgroundColor { AppTheme.current.chartHeader } }
        bar.addView(NativeChartSettingsUi.iconButton(this, palette, "back", "返回") { finish() }, LinearLayout.LayoutParams(dp(48), dp(48)))
        title = TextView(this).apply {
            textSize = 16f; gravity = Gravity.CENTER
            appTextColor { palette.text }
            setOnClickListener { chooseGameMenu() }
        }
        bar.addView(title, LinearLayout.LayoutParams(0, dp(48), 1f))
        modeButton = headerButton("走势") { switchMode() }
        bar.addView(modeButton)
        bar.addView(NativeChartSettingsUi.iconButton(this, palette, "more", "图表设置") { more() }, LinearLayout.LayoutParams(dp(48), dp(48)))
        root.addView(bar, LinearLayout.LayoutParams(-1, dp(48)))
        val body = FrameLayout(this)
        chartHost = FrameLayout(this)
        // The bottom margin equals the drawer handle height, so the collapsed handle docked at the
        // bottom does not cover the charts.
        body.addView(chartHost, FrameLayout.LayoutParams(-1, -1).apply { bottomMargin = dp(NativeChartDrawerLayout.HANDLE_HEIGHT_DP) })
        trendChart = NativeTrendChartView(this).apply {
            // Drawings are stored per game and zone; renderTrend loads them back with the same two
            // keys.
            setOnDrawingsChanged { drawingStore.save(game, zoneKey, it) }
            setOnDrawingNotice { notice(it) }
        }
        // Hidden at first because trendMode starts true, which shows the linked charts.
        trendScroll = ScrollView(this).apply { addView(trendChart); visibility = View.GONE }
        chartHost.addView(trendScroll, FrameLayout.LayoutParams(-1, -1))
        status = TextView(this).apply {
            gravity = Gravity.CENTER; textSize = 15f
            appTextColor { palette.secondary }; appBackgroundColor { palette.background }
            // Tapping the status text reloads, which backs the "tap to refresh" and "tap to retry"
            // messages that load shows.
            setOnClickListener { load() }
        }
        // Added after trendScroll so the status text covers the table. The progress bar is added
        // last and sits on top of both.
        chartHost.addView(status, FrameLayout.LayoutParams(-1, -1))
        busy = ProgressBar(this)
        chartHost.addView(busy, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER))
        val drawer = NativeChartDrawerLayout(this).apply {
            appBackgroundColor { palette.panel }
            // Any open fraction above zero counts as open. The revision changes on every settle,
            // even when the open state stays the same.
            onSettled = { fraction -> quickIndicatorPanelOpen = fraction > 0f; quickIndicatorInteractionRevision++ }
        }
        val handle = TextView(this).apply {
            text = "参数 · 快捷指标 · 搜索"; gravity = Gravity.CENTER; textSize = 12f
            appTextColor { palette.secondary }
        }
        drawer.addView(handle, LinearLayout.LayoutParams(-1, dp(NativeChartDrawerLayout.HANDLE_HEIGHT_DP)))
        drawer.installDragHandle(handle)
        drawerBody = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, dp(12), dp(12)) }
        drawer.scrollContent = ScrollView(this).apply { addView(drawerBody) }
        drawer.addView(drawer.scrollContent, LinearLayout.LayoutParams(-1, -2))
        chartDrawer = drawer
        body.addView(drawer, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        AppTheme.applyWindow(window, AppTheme.colors(this))
        // The editor is created after drawerBody exists and before load, so the first drawer
        // rebuild already contains it.
        quickEditor = NativeQuickIndicatorPanel(this)
        title.text = trendGameTitle()
        load()
    }

    /**
     * Small text button for the header bar, tinted with the control accent color.
     */
    private fun headerButton(text: String, action: () -> Unit) = TextView(this).apply {
        this.text = text; textSize = 13f; gravity = Gravity.CENTER; setPadding(dp(10), 0, dp(10), 0)
        appTextColor { NativeChartSettingsUi.controlAccent(this@NativeChartActivity, palette) }
        setOnClickListener { action() }
    }

    /** The chart condition of a game: its saved quick indicator, else its first zone's default number. */
    private fun resetCondition(next: String) {
        game = next
        // A failing store read is treated like having no saved quick indicator.
        quickIndicatorCondition = runCatching { quickIndicatorStore.load(next) }.getOrNull()
        // Without a saved condition, the first zone of the game is charted.
        zoneKey = quickIndicatorCondition?.zoneKey ?: NativeOmissionData.zonesForGame(next).first().key
        // The default chart number is 1 for ssq and dlt and 2 for every other game.
        chartNumber = quickIndicatorCondition?.primaryNumber ?: if (next == "ssq" || next == "dlt") 1 else 2
        chartThreshold = quickIndicatorCondition?.threshold ?: 1
        chartMatchMode = quickIndicatorCondition?.matchMode ?: "above"
        // -1 means the latest draw; render turns it into the last row index.
        chartEndIndex = -1
        klineRelationNumber = null
        relationModes.clear()
    }

    /**
     * Games missing from the known list show their raw key as the name.
     */
    internal fun gameName(key: String = game): String = NativeDesktopTrendData.games.firstOrNull { it.first == key }?.second ?: key

    /**
     * The personal lottery's name replaces the game name only while it is active and is the
     * current game. The arrow marks the title as the game picker.
     */
    internal fun trendGameTitle(): String = "${if (personal.active && game == personal.game) personal.name else gameName()} ▾"

    internal fun load() {
        // Cancelling the previous load means a slower, older request cannot overwrite the rows of
        // a newer one.
        loadJob?.cancel()
        // The game is captured before suspending; after each await the result is dropped if the
        // user switched games in the meantime.
        val requested = game
        busy.visibility = View.VISIBLE
        showStatus("正在加载${gameName()}开奖数据…")
        loadJob = scope.launch {
            try {
                // A personal lottery's screen charts that lottery's own draws.
                val privateData = if (personal.active && requested == personal.game) personal.load() else null
                // The server is asked only when no personal data applies. For example, game "ssq"
                // requests /api/lottery/history/ssq.
                val response = if (privateData == null) NativeApiClient(this@NativeChartActivity).request("/api/lottery/history/$requested") else null
                // Parsing runs on the Default dispatcher. The second result is unused and the
                // third holds the kl8 history, which is requested only for kl8.
                val (loaded, _, kl8) = withContext(Dispatchers.Default) {
                    NativeChartLoadDataTask(privateData, response, requested == "kl8").execute()
                }
                if (requested != game) return@launch
                rows = loaded
                kl8History = kl8
                busy.visibility = View.GONE
                // With no draws, the stale charts are hidden and the prepared data is dropped. The
                // drawer is still rebuilt, and then shows only the quick-indicator editor.
                if (rows.isEmpty()) {
                    prepared = null
                    linkedChart?.visibility = View.GONE
                    showStatus("${gameName()}暂无开奖数据\n点击刷新")
                    refreshChartDrawer()
                    return@launch
                }
                render()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (requested != game) return@launch
                busy.visibility = View.GONE
                // A failure without a message shows the fallback text for an unknown error.
                showStatus("开奖数据加载失败：${error.message ?: "未知错误"}\n点击重试")
            }
        }
    }

    /**
     * Only shows the text; callers hide the progress bar themselves.
     */
    private fun showStatus(text: String) {
        status.text = text
        status.visibility = View.VISIBLE
    }

    /** The request for the current condition; the charts end at chartEndIndex. */
    internal fun linkedRequest(search: NativeChartSearchQuery? = chartSearchSession.draft(game).query) = NativeLinkedChartRequest(
        rows, game, zoneKey,
        chartVisibleWindow(chartPeriods.kline), chartVisibleWindow(chartPeriods.omission), chartVisibleWindow(chartPeriods.multi),
        chartNumber, chartThreshold, chartMatchMode,
        if (chartEndIndex in rows.indices) chartEndIndex else rows.lastIndex,
        quickIndicatorCondition, klineRelationNumber, search, kl8History,
    )

    /**
     * Clamps a configured period count to 1..rows.size. For example, 500 periods with 320 rows
     * gives 320, and empty rows give 1.
     */
    internal fun chartVisibleWindow(periods: Int): Int = periods.coerceIn(1, rows.size.coerceAtLeast(1))

    internal fun render() {
        // The revision is incremented first, so any pan still running for the previous charts
        // discards its result.
        val revision = ++chartRenderRevision
        title.text = trendGameTitle()
        modeButton.text = if (trendMode) "走势" else "K线"
        // The drawer is rebuilt on every render, so its labels and sections match the current mode
        // and report.
        refreshChartDrawer()
        if (rows.isEmpty()) return
        // -1 (a new game or "latest") becomes the last draw, so later pans start from there.
        if (chartEndIndex !in rows.indices) chartEndIndex = rows.lastIndex
        // The trend table is built synchronously on the main thread and needs no revision check.
        if (!trendMode) {
            renderTrend()
            return
        }
        trendScroll.visibility = View.GONE
        // The request is built here on the main thread, so the task works on a snapshot of the
        // current state even if fields change later.
        val request = linkedRequest()
        renderJob?.cancel()
        renderJob = scope.launch {
            // The task receives this render's revision and showPrepared as the callback for the
            // finished charts.
            NativeChartPrepareLinkedTask(revision, this@NativeChartActivity, ::showPrepared, request).execute()
        }
    }

    /**
     * Receives finished linked charts and shows them, creating the view on first use.
     */
    private fun showPrepared(charts: NativePreparedLinkedCharts) {
        prepared = charts
        currentKlineReport = charts.kline
        // The view is inserted at index 0, beneath the trend table, status text and progress bar,
        // which can then overlay it.
        val chart = linkedChart ?: NativeLinkedChartView(this).also {
            linkedChart = it
            chartHost.addView(it, 0, FrameLayout.LayoutParams(-1, -1))
        }
        // The stored zoom is handed back on each rebuild. Viewport changes come back through
        // updateChartViewport, and long presses open the copy popup.
        chart.setReports(
            charts.kline, charts.omission, charts.multi, chartIndicators, chartDisplay, zoom,
            onViewportChanged = { end -> updateChartViewport(end) },
            onZoomChanged = { change -> zoom = change.zoom },
            onContextMenu = ::showCopyPopup,
        )
        chart.visibility = View.VISIBLE
        status.visibility = View.GONE
    }

    /**
     * A pan only cuts new windows from the prepared report; once the condition changed (no current
     * report) or nothing is prepared, the charts are rebuilt.
     */
    internal fun updateChartViewport(end: Int) {
        // With no draws there is nothing to pan.
        if (rows.isEmpty()) return
        // The end is clamped into the rows. For example, end 500 with 300 rows becomes 299, and a
        // negative end becomes 0.
        chartEndIndex = end.coerceIn(0, rows.lastIndex)
        // render() returns Unit, so this both rebuilds and leaves the method when nothing usable
        // is prepared.
        val base = prepared?.takeIf { currentKlineReport != null } ?: return render()
        // The revision is only read, not incremented. Pans replace each other through panJob; only
        // a render invalidates a running pan.
        val revision = chartRenderRevision
        val endIndex = chartEndIndex
        panJob?.cancel()
        panJob = scope.launch {
            // The new windows are cut off the main thread from the prepared base, reusing its
            // window cache.
            val (kline, omission, multi) = withContext(Dispatchers.Default) { flushPreparedViewport(base.base, endIndex, base.windowCache) }
            if (revision != chartRenderRevision) return@launch
            // The pan result becomes the current report, so copying and the drawer label follow
            // what is visible.
            currentKlineReport = kline
            linkedChart?.updatePan(kline, omission, multi)
        }
    }

    /**
     * Swaps the linked charts for the number trend table and reloads its report, display switches,
     * relation marks, drawings and zoom.
     */
    private fun renderTrend() {
        linkedChart?.visibility = View.GONE
        status.visibility = View.GONE
        trendScroll.visibility = View.VISIBLE
        // The table uses the K-line period window; for example, 200 K-line periods with 150 rows
        // gives 150.
        trendChart.setReport(NativeTrendData.report(rows, game, zoneKey, chartVisibleWindow(chartPeriods.kline)))
        trendChart.setDisplaySettings(chartDisplay.showOmission, chartDisplay.showDrawNumbers, chartDisplay.showLayer, chartDisplay.showTrend)
        trendChart.setRelationModes(relationModes)
        trendChart.setDrawings(drawingStore.load(game, zoneKey))
        trendChart.setZoom(trendZoom)
    }

    /**
     * Flips between the linked charts and the trend table, then rebuilds whichever is now shown.
     */
    private fun switchMode() {
        trendMode = !trendMode
        render()
    }

    internal fun applyQuickIndicator(
        condition: NativeQuickIndicatorCondition,
        collapseAfterApply: Boolean = false,
        interactionRevision: Long = quickIndicatorInteractionRevision,
    ) {
        // Each apply gets a new token, and the calculation itself is started on the main scope.
        val token = ++quickIndicatorCalculationToken
        scope.launch { runQuickIndicatorCalculation(token, condition, collapseAfterApply, interactionRevision) }
    }

    /** Rebuilds the drawer: the quick-indicator editor, the chart search and the number statistics. */
    internal fun refreshChartDrawer() {
        drawerBody.removeAllViews()
        // The editor view is reused across rebuilds. Because a view can have only one parent, it
        // is detached from its old parent before being added again.
        quickEditor?.let { editor ->
            NativeChartSettingsUi.label(drawerBody, palette, "快捷指标 · ${currentKlineReport?.conditionLabel ?: gameName()}")
            (editor.content.parent as? LinearLayout)?.removeView(editor.content)
            drawerBody.addView(editor.content)
            editor.render()
        }
        // Search and statistics need draws. The trend tools appear only while the trend table is
        // shown.
        if (rows.isNotEmpty()) {
            searchSection()
            statisticsSection()
            if (!trendMode) trendControls()
        }
        // Lets the drawer re-measure after its content was rebuilt.
        chartDrawer?.contentChanged()
    }

    private fun searchSection() {
        // The draft is kept per game in the session, so its input, mode and status survive drawer
        // rebuilds.
        val draft = chartSearchSession.draft(game)
        NativeChartSettingsUi.label(drawerBody, palette, "图表搜索")
        val statusView = TextView(this).apply { text = draft.status; textSize = 12f; appTextColor { palette.secondary } }
        val input = EditText(this).apply { setText(draft.input); hint = "如 12-3 或 5"; textSize = 14f; appTextColor { palette.text } }
        val modes = linkedMapOf<String, TextView>()
        val row = LinearLayout(this)
        // The modes map is filled while the chips are added, so every listener sees all chips by
        // the time it is clicked.
        NativeChartSearchData.entries.forEach { (key, label) ->
            row.addView(chip(label, key == draft.mode).apply {
                setOnClickListener(NativeChartSearchClickListener(key, input, statusView, trendChart, this@NativeChartActivity, label, modes))
            }.also { modes[key] = it }, LinearLayout.LayoutParams(0, dp(40), 1f))
        }
        drawerBody.addView(row)
        drawerBody.addView(input)
        drawerBody.addView(statusView)
        // Clearing is offered only while a query exists. It also moves the charts back to the
        // latest draw.
        if (draft.query != null) NativeChartSettingsUi.option(drawerBody, palette, "清除搜索") {
            chartSearchSession.clear(game)
            chartEndIndex = -1
            render()
        }
        // Candidate conditions appear only when the draft has a graphic. Choosing one marks it,
        // loads it into the editor and applies it.
        if (draft.graphic != null) {
            draft.candidates.forEach { (key, condition) ->
                NativeChartSettingsUi.option(drawerBody, palette, "${if (key == draft.selectedCandidate) "✓ " else ""}${condition.label}") {
                    draft.selectedCandidate = key
                    quickEditor?.acceptCondition(condition)
                    applyQuickIndicator(condition)
                }
            }
        }
    }

    private fun statisticsSection() {
        // Statistics cover the omission period window of the current zone.
        val report = NativeChartData.report(rows, game, zoneKey, chartVisibleWindow(chartPeriods.omission))
        // The flag is shared with the click listener so each click can flip it. The list starts
        // hidden and empty and is filled on expand.
        val expanded = Ref.BooleanRef()
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        val button = Button(this, null, android.R.attr.borderlessButtonStyle).apply { text = "展开号码统计"; isAllCaps = false }
        button.setOnClickListener(NativeChartDrawerToggleClickListener(expanded, list, this, report, button))
        drawerBody.addView(button)
        drawerBody.addView(list)
    }

    /** Relation marks, drawing tools, line widths and cell zoom of the number trend table. */
    private fun trendControls() {
        // Shows the text of the last trend-control action.
        val label = TextView(this).apply { textSize = 12f; appTextColor { palette.secondary } }
        // These four maps are passed to every listener in this same order; syncTrendControls picks
        // the state to compare by position.
        val relations = linkedMapOf<String, TextView>()
        val tools = linkedMapOf<String, TextView>()
        val widths = linkedMapOf<Float, TextView>()
        val zooms = linkedMapOf<Float, TextView>()
        // Adds a titled row to the drawer and lets the caller fill it with chips.
        fun group(name: String, build: (LinearLayout) -> Unit) {
            NativeChartSettingsUi.label(drawerBody, palette, name)
            drawerBody.addView(LinearLayout(this).also(build))
        }
        group("关系标记") { row ->
            listOf("consecutive" to "连号", "diagonal" to "斜连", "drop" to "重号").forEach { (key, name) ->
                row.addView(chip(name, key in relationModes).apply {
                    setOnClickListener(NativeChartKeyCategoryClickListener(this@NativeChartActivity, key, label, name, trendChart, relations, tools, widths, zooms))
                }.also { relations[key] = it }, LinearLayout.LayoutParams(0, dp(40), 1f))
            }
        }
        group("划线工具") { row ->
            TREND_TOOLS.forEachIndexed { index, (key, name) ->
                row.addView(chip(name, key == trendTool).apply {
                    // The index lets the listener look up the tool's display name in TREND_TOOLS.
                    setOnClickListener(NativeChartIndexClickListener(this@NativeChartActivity, index, label, key, trendChart, relations, tools, widths, zooms))
                }.also { tools[key] = it }, LinearLayout.LayoutParams(0, dp(40), 1f))
            }
        }
        group("线宽") { row ->
            listOf(1f to "细", 2f to "中", 4f to "粗").forEach { (width, name) ->
                row.addView(chip(name, width == trendWidth).apply {
                    // Widths of 1, 2 and 4 are matched exactly against trendWidth, both here and
                    // in syncTrendControls.
                    setOnClickListener(NativeChartPriceFractionClickListener(this@NativeChartActivity, width, label, name, trendChart, relations, tools, widths, zooms))
                }.also { widths[width] = it }, LinearLayout.LayoutParams(0, dp(40), 1f))
            }
        }
        group("格宽") { row ->
            listOf(1f to "100%", 1.25f to "125%", 1.5f to "150%").forEach { (value, name) ->
                row.addView(chip(name, value == trendZoom).apply {
                    // Zoom values are float literals compared exactly with trendZoom, which only
                    // ever takes one of these values.
                    setOnClickListener(NativeChartRatioFractionClickListener(this@NativeChartActivity, value, label, name, trendChart, relations, tools, widths, zooms))
                }.also { zooms[value] = it }, LinearLayout.LayoutParams(0, dp(40), 1f))
            }
        }
        drawerBody.addView(label)
    }

    /**
     * A selectable chip; unselected chips are dimmed to 60% opacity.
     */
    private fun chip(text: String, selected: Boolean) = TextView(this).apply {
        this.text = text; gravity = Gravity.CENTER; textSize = 13f
        isSelected = selected
        alpha = if (selected) 1f else 0.6f
        appTextColor { if (isSelected) NativeChartSettingsUi.controlAccent(this@NativeChartActivity, palette) else palette.text }
    }

    private fun chooseGameMenu() {
        // Only one game menu is open at a time.
        quickPopup?.dismiss()
        quickPopup = NativeChartQuickMenu.show(this, title, "彩种", NativeDesktopTrendData.games, game) { next ->
            if (next == game) return@show
            // Switching games loads the new game's saved condition and resets the end index,
            // relation marks and relation number.
            resetCondition(next)
            // The old game's rows and reports are cleared first, so nothing can pan or show them
            // while the new history loads.
            rows = emptyList()
            prepared = null
            currentKlineReport = null
            title.text = trendGameTitle()
            load()
        }
    }

    /**
     * Main menu. Group 0 holds chart actions and group 1 holds export actions; each option closes
     * the dialog before running.
     */
    private fun more() {
        panel?.dismiss()
        panel = NativeChartSettingsUi.show(this, palette, "图表", gameName(), listOf("图表", "导出")) { groups, dialog ->
            fun option(box: Int, text: String, action: () -> Unit) =
                NativeChartSettingsUi.option(groups[box], palette, text) { dialog.dismiss(); action() }
            option(0, "K线设置") { showSettings() }
            option(0, if (trendMode) "号码走势" else "K线三图") { switchMode() }
            option(0, "同屏对比") { compare() }
            // -1 is turned into the last row index by render.
            option(0, "回到最新期") { chartEndIndex = -1; render() }
            option(0, "刷新开奖数据") { load() }
            option(1, "复制三图") { export(share = false, saveToAlbum = false) }
            option(1, "复制并保存相册") { export(share = false, saveToAlbum = true) }
            option(1, "分享三图") { export(share = true, saveToAlbum = false) }
        }
    }

    /** The K-line settings sheet: indicator lines and presets, chart periods, display toggles. */
    internal fun showSettings() {
        panel?.dismiss()
        panel = NativeChartSettingsUi.show(this, palette, "K线设置", gameName(), listOf("指标", "周期", "显示")) { groups, dialog ->
            val current = chartSettings
            // These values only label and check the options. The toggles read chartSettings
            // afresh, so several toggles in one open sheet all take effect.
            val indicators = current.indicators
            NativeChartSettingsUi.label(groups[0], palette, "当前：${NativeChartIndicatorPresetData.detect(indicators).label}")
            // Every preset except CUSTOM is offered; CUSTOM is only reported by detect.
            NativeChartIndicatorPreset.entries.filter { it != NativeChartIndicatorPreset.CUSTOM }.forEach { preset ->
                NativeChartSettingsUi.option(groups[0], palette, preset.label) {
                    dialog.dismiss(); saveSettings(current.copy(indicators = NativeChartIndicatorPresetData.apply(indicators, preset)))
                }
            }
            // Each MA line is toggled by its position, leaving the other lines unchanged.
            indicators.ma.forEachIndexed { index, line ->
                NativeChartSettingsUi.toggle(groups[0], palette, "MA${line.period}", line.enabled) { on ->
                    saveSettings(chartSettings.copy(indicators = chartIndicators.copy(ma = chartIndicators.ma.mapIndexed { i, it -> if (i == index) it.copy(enabled = on) else it })))
                }
            }
            indicators.ema.forEachIndexed { index, line ->
                NativeChartSettingsUi.toggle(groups[0], palette, "EMA${line.period}", line.enabled) { on ->
                    saveSettings(chartSettings.copy(indicators = chartIndicators.copy(ema = chartIndicators.ema.mapIndexed { i, it -> if (i == index) it.copy(enabled = on) else it })))
                }
            }
            NativeChartSettingsUi.toggle(groups[0], palette, "BOLL${indicators.boll.period}", indicators.boll.enabled) { on ->
                saveSettings(chartSettings.copy(indicators = chartIndicators.copy(boll = chartIndicators.boll.copy(enabled = on))))
            }
            // Offers 50, 100, 200 and 500 periods and marks the current one. For example, a K-line
            // period of 200 is shown as "K线 200期 ✓".
            fun periods(name: String, value: Int, change: (Int) -> NativeChartPeriods) = listOf(50, 100, 200, 500).forEach { count ->
                NativeChartSettingsUi.option(groups[1], palette, "$name ${count}期${if (count == value) " ✓" else ""}") {
                    dialog.dismiss(); saveSettings(chartSettings.copy(periods = change(count)))
                }
            }
            periods("K线", current.periods.kline) { chartPeriods.copy(kline = it) }
            periods("遗漏", current.periods.omission) { chartPeriods.copy(omission = it) }
            periods("多期", current.periods.multi) { chartPeriods.copy(multi = it) }
            val display = current.display
            NativeChartSettingsUi.toggle(groups[2], palette, "显示遗漏", display.showOmission) { saveSettings(chartSettings.copy(display = chartDisplay.copy(showOmission = it))) }
            NativeChartSettingsUi.toggle(groups[2], palette, "概率分层", display.showLayer) { saveSettings(chartSettings.copy(display = chartDisplay.copy(showLayer = it))) }
            NativeChartSettingsUi.toggle(groups[2], palette, "显示开奖号", display.showDrawNumbers) { saveSettings(chartSettings.copy(display = chartDisplay.copy(showDrawNumbers = it))) }
            NativeChartSettingsUi.toggle(groups[2], palette, "趋势线", display.showTrend) { saveSettings(chartSettings.copy(display = chartDisplay.copy(showTrend = it))) }
            // The store's reset returns the default settings, which become current before the
            // charts are redrawn.
            NativeChartSettingsUi.option(groups[2], palette, "恢复默认设置") { dialog.dismiss(); chartSettings = settingsStore.reset(); render() }
        }
    }

    /**
     * The value returned by the store becomes current, and the charts are redrawn with it.
     */
    private fun saveSettings(next: NativeChartSettings) {
        chartSettings = settingsStore.save(next)
        render()
    }

    private fun compare() {
        // Comparison needs loaded draws.
        if (rows.isEmpty()) return
        val digitGame = NativeDesktopTrendData.isDigit(game)
        // Uses the saved quick indicator, or else a default condition built from the current
        // number, threshold and match mode.
        val base = quickIndicatorCondition
            ?: NativeQuickIndicatorData.defaultCondition(game, zoneKey, chartNumber, chartThreshold, chartMatchMode)
        val token = ++quickComparisonToken
        scope.launch {
            // The fifth argument is true only for digit games whose base condition kind is not
            // "digit-rule".
            showQuickComparisonSeries(token, game, false, digitGame, digitGame && base.kind != "digit-rule", base,
                quickIndicatorStore.loadComparisonPeriod(), requestedConditions = null, sourceRows = rows)
        }
    }

    private fun export(share: Boolean, saveToAlbum: Boolean) {
        // Prefers the linked charts while they are visible and laid out. Otherwise it uses the
        // trend table, but only in trend-table mode.
        val chart = linkedChart?.takeIf { it.visibility == View.VISIBLE && it.width > 0 && it.height > 0 }
            ?: trendChart.takeIf { !trendMode && it.width > 0 && it.height > 0 }
            ?: return notice("图表尚未绘制")
        // A new ARGB_8888 bitmap starts transparent, so the page color is painted before the chart
        // is drawn over it.
        val bitmap = Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).also { it.drawColor(AppTheme.current.page); chart.draw(it) }
        scope.launch { exportChartJob(share, saveToAlbum, bitmap) }
    }

    private fun showCopyPopup(request: NativeChartContextRequest) {
        // The popup is anchored only to the linked charts.
        val chart = linkedChart ?: return
        copyPopup?.dismiss()
        copyPopup = NativeChartCopyPopup(this, request.period, {
            copyPopup?.dismiss()
            try {
                // Copies the draw numbers of the pressed period; a missing period is passed as an
                // empty string, and any exception becomes a notice.
                val text = NativeChartDrawCopy.numbers(game, request.period.orEmpty(), rows)
                getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("开奖号码", text))
                notice("已复制：$text")
            } catch (error: Exception) {
                notice(error.message ?: "复制失败")
            }
        }, {
            // The second action copies the chart image, the same as the menu's copy option.
            copyPopup?.dismiss()
            export(share = false, saveToAlbum = false)
        }).also { popup ->
            val location = IntArray(2).also(chart::getLocationOnScreen)
            popup.show(chart, location[0] + request.x.toInt(), location[1] + request.y.toInt(), Rect(0, 0, chart.width, chart.height))
        }
    }

    internal fun quickComparisonViewAction(): (View) -> Unit = ComparisonPageExporter(this)

    /** One comparison page: copied whole, or offered band by band when it is taller than one image. */
    internal fun exportComparisonPage(view: View) {
        // Splits the page height into export bands.
        val slices = NativeChartExportPlan.slices(view.width, view.height)
        // No bands means the view has not been laid out yet.
        if (slices.isEmpty()) return notice("页面尚未绘制")
        if (slices.size == 1) {
            scope.launch { copySlice(view, slices, 0) }
            return
        }
        // Several bands lead to a sheet that copies any single band or shares the whole page as
        // one long image.
        panel = NativeChartSettingsUi.show(this, palette, "复制本页", "共${slices.size}段", emptyList()) { groups, dialog ->
            slices.indices.forEach { index ->
                NativeChartSettingsUi.option(groups[0], palette, "复制第${index + 1}段") { dialog.dismiss(); scope.launch { copySlice(view, slices, index) } }
            }
            NativeChartSettingsUi.option(groups[0], palette, "分享完整长图") { dialog.dismiss(); scope.launch { exportLongChart(slices, view) } }
        }
    }

    /**
     * The bitmap is the view's width by the band's height.
     */
    internal fun renderExportSlice(view: View, slice: NativeChartExportSlice): Bitmap =
        Bitmap.createBitmap(view.width, slice.height, Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap)
            canvas.drawColor(AppTheme.current.page)
            // Shifting up by the band top makes that band land at the bitmap's origin. For
            // example, top 2000 and height 1000 captures view rows 2000 to 2999.
            canvas.translate(0f, -slice.top.toFloat())
            view.draw(canvas)
        }

    internal fun notice(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * The windows are dismissed before the activity goes away, and cancelling the scope stops
     * every load, render, pan and search job.
     */
    override fun onDestroy() {
        panel?.dismiss()
        quickPopup?.dismiss()
        copyPopup?.dismiss()
        scope.cancel()
        patternEngine?.destroy()
        super.onDestroy()
    }

    private fun dp(value: Int) = NativeChartSettingsUi.dp(this, value)

    /** Marks each control of the trend panel that matches the current trend state. */
    private fun syncTrendControls(vararg groups: Map<*, *>) {
        // Group position selects the state: 0 relation marks, 1 tool, 2 width, and anything else
        // zoom. For example, key 2f in the widths map is selected when trendWidth is 2f.
        groups.forEachIndexed { index, group ->
            group.forEach { (key, view) ->
                val selected = when (index) {
                    0 -> key in relationModes
                    1 -> key == trendTool
                    2 -> key == trendWidth
                    else -> key == trendZoom
                }
                (view as TextView).apply { isSelected = selected; alpha = if (selected) 1f else 0.6f }
            }
        }
    }

    companion object {
        /**
         * Intent extra key that carries the route read in onCreate.
         */
        private const val EXTRA_ROUTE = "route"
        /**
         * The order matters: onIndexSelectClick looks up a tool's display name by this index.
         */
        private val TREND_TOOLS = listOf(
            NativeTrendDrawingType.SELECT to "浏览", NativeTrendDrawingType.LINE to "直线", NativeTrendDrawingType.ARROW to "箭头",
            NativeTrendDrawingType.RECTANGLE to "矩形", NativeTrendDrawingType.FREEHAND to "自由",
        )

        /**
         * The route is "three" or "kline-" followed by a game key; any other route opens fc3d.
         */
        fun intent(context: Context, route: String): Intent =
            Intent(context, NativeChartActivity::class.java).putExtra(EXTRA_ROUTE, route)

        /** Shows or hides the number statistics of the drawer. */
        internal fun onDrawerToggleClick(expanded: Ref.BooleanRef, layout: LinearLayout, activity: NativeChartActivity, report: NativeChartReport, button: Button, view: View) {
            // The list is rebuilt on each expand and emptied on collapse.
            expanded.element = !expanded.element
            layout.removeAllViews()
            if (expanded.element) {
                // Zones with numbers above 9 are zero-padded to two digits, so 7 shows as 07.
                val wide = report.zone.maximum > 9
                report.stats.forEach { stat ->
                    NativeChartSettingsUi.label(layout, activity.palette,
                        "${if (wide) stat.number.toString().padStart(2, '0') else stat.number} · 出现${stat.frequency}次 · 当前遗漏${stat.currentOmission} · 最大遗漏${stat.maximumOmission}")
                }
            }
            layout.visibility = if (expanded.element) View.VISIBLE else View.GONE
            // The collapse label shows the window the statistics cover.
            button.text = if (expanded.element) "收起号码统计（近${report.window}期）" else "展开号码统计"
            activity.chartDrawer?.contentChanged()
        }

        /** A drawing tool of the trend table. */
        internal fun onIndexSelectClick(activity: NativeChartActivity, index: Int, textView: TextView, key: String, trendView: NativeTrendChartView,
            relations: Map<*, *>, tools: Map<*, *>, widths: Map<*, *>, zooms: Map<*, *>, view: View) {
            // Sets the tool, updates the label with the tool's display name, then re-marks all
            // chips.
            activity.trendTool = key
            trendView.setDrawingMode(key)
            textView.text = "工具：${TREND_TOOLS[index].second}"
            activity.syncTrendControls(relations, tools, widths, zooms)
        }

        /** A relation mark (consecutive, diagonal, repeat) of the trend table, switched on or off. */
        internal fun onKeyCategoryClick(activity: NativeChartActivity, key: String, textView: TextView, label: String, trendView: NativeTrendChartView,
            relations: Map<*, *>, tools: Map<*, *>, widths: Map<*, *>, zooms: Map<*, *>, view: View) {
            // remove returns false when the key was absent, so this toggles it. For example,
            // clicking "drop" while it is on switches it off and shows "已关闭".
            if (!activity.relationModes.remove(key)) activity.relationModes.add(key)
            trendView.setRelationModes(activity.relationModes)
            textView.text = "${label}标记${if (key in activity.relationModes) "已开启" else "已关闭"}"
            activity.syncTrendControls(relations, tools, widths, zooms)
        }

        /** The stroke width of new trend drawings. */
        internal fun onPriceFractionClick(activity: NativeChartActivity, fraction: Float, textView: TextView, key: String, trendView: NativeTrendChartView,
            relations: Map<*, *>, tools: Map<*, *>, widths: Map<*, *>, zooms: Map<*, *>, view: View) {
            activity.trendWidth = fraction
            // The stored style of this game and zone keeps its other parts; only the width
            // changes, both on screen and in the store.
            val style = activity.drawingStore.loadStyle(activity.game, activity.zoneKey)
            trendView.setDrawingStyle(style.color, fraction, style.textColor, style.backgroundColor, style.fontSizeDp, style.backgroundShape)
            activity.drawingStore.saveStyle(activity.game, activity.zoneKey, style.copy(widthDp = fraction))
            textView.text = "线宽：$key"
            activity.syncTrendControls(relations, tools, widths, zooms)
        }

        /** The cell zoom of the trend table. */
        internal fun onRatioFractionClick(activity: NativeChartActivity, fraction: Float, textView: TextView, label: String, trendView: NativeTrendChartView,
            relations: Map<*, *>, tools: Map<*, *>, widths: Map<*, *>, zooms: Map<*, *>, view: View) {
            // Also kept in trendZoom so renderTrend applies it again.
            activity.trendZoom = fraction
            trendView.setZoom(fraction)
            textView.text = "格宽：$label"
            activity.syncTrendControls(relations, tools, widths, zooms)
        }

        /** Runs a chart search of the chosen mode over the whole history. */
        internal fun onSearchSubmitClick(key: String, input: EditText, textView: TextView, trendView: NativeTrendChartView, activity: NativeChartActivity,
            label: String, modes: Map<*, *>, view: View) {
            // A search needs loaded draws.
            if (activity.rows.isEmpty()) return
            val draft = activity.chartSearchSession.draft(activity.game)
            draft.mode = key
            draft.input = input.text.toString().trim()
            // The draft is updated before the task runs, so a drawer rebuild meanwhile still shows
            // the mode, input and "calculating" status.
            draft.running = true
            draft.status = "$label · 计算中…"
            textView.text = draft.status
            // Re-marks the mode chips for the submitted mode.
            modes.forEach { (mode, button) -> (button as TextView).apply { isSelected = mode == key; alpha = if (mode == key) 1f else 0.6f } }
            // Returns the trend table to browsing, so touches do not add drawings.
            trendView.setDrawingMode(NativeTrendDrawingType.SELECT)
            val revision = ++activity.chartSearchRevision
            // The query ends at the last draw, so it covers the whole history.
            val query = NativeChartSearchQuery(key, draft.input, activity.rows.lastIndex)
            val request = activity.linkedRequest(query)
            // Marks the linked-chart mode as active for the search result; the search task is
            // given the request built above.
            activity.trendMode = true
            activity.scope.launch {
                NativeChartSearchTask(key, draft.input, activity, revision, activity.game, draft, query, request).execute()
            }
        }
    }
}
