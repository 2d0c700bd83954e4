/*
 * Shows the KL8 partition chart as a list of cards built from the draw history. `load` fetches the
 * history through `NativeApiClient` (or reuses the cached rows) and converts it to JSON rows. It
 * passes those rows and the chosen period count to `NativeDesktopGraphicEngine`, then decodes the
 * callback result into a `NativeKl8PartitionReport` and adds one `NativeKl8PartitionCard` per
 * card. A generation counter stamps every load, so results from a superseded load or a destroyed
 * activity are dropped. `export` paints the report into a PNG and hands it to the clipboard or a
 * share chooser, while `onResume`/`onPause` start and stop a 60-second refresh loop. The period
 * count is kept in preferences and in saved state, and the scroll position is kept in saved state.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.elvozo.app.ShareFileProvider
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appTextColor

import java.io.ByteArrayOutputStream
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

import org.json.JSONArray
import org.json.JSONObject

/** 快乐8独立图形页；迟到加载、截图和历史期数均绑定自身生命周期。 */
class NativeKl8PartitionActivity : Activity() {
    companion object {
        /**
         * Builds a launch intent with no extras; the period count comes from saved state or
         * preferences in onCreate.
         */
        fun intent(context: Context): Intent {
            return Intent(context, NativeKl8PartitionActivity::class.java)
        }
    }

    /**
     * Main.immediate lets the coroutines touch views directly. SupervisorJob keeps a failed load
     * or export from cancelling the other coroutines. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs by lazy {
        getSharedPreferences("native_kl8_partition", Context.MODE_PRIVATE)
    }
    private lateinit var chrome: NativeChartChrome
    private lateinit var scroll: ScrollView
    private lateinit var cards: LinearLayout
    private lateinit var status: TextView
    private lateinit var busy: ProgressBar
    private lateinit var engine: NativeDesktopGraphicEngine
    /**
     * Each read constructs a new NativeChartPalette instance.
     */
    private val palette: NativeChartPalette
        get() = NativeChartPalette()

    /**
     * Must be one of NativeKl8PartitionReport.periodOptions before any load proceeds; the default
     * of 23 is also the preferences fallback.
     */
    private var periods = 23
    /**
     * Incremented by every load and by onDestroy. A render callback compares its captured token
     * with this value: if load A took token 1 and a refresh then took token 2, A's callback sees 1
     * != 2 and returns.
     */
    private var generation = 0
    /**
     * While this or exporting is true, update() disables the chrome controls and the menus, the
     * auto refresh and openPeriod do nothing.
     */
    private var loading = false
    private var exporting = false
    /**
     * Skips the refresh on the first onResume, because onCreate has already started a load.
     */
    private var resumedOnce = false
    private var refreshJob: Job? = null
    private var request: Job? = null
    /**
     * Holds the rows of the last successful render; a load with refresh = false recomputes from
     * these instead of calling the server.
     */
    private var history: JSONArray? = null
    private var report: NativeKl8PartitionReport? = null
    private var panel: Dialog? = null
    private var quickPopup: PopupWindow? = null
    /**
     * Read once after the first successful render following recreation, then cleared.
     */
    private var restoredScroll: Int? = null

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Saved state takes priority over preferences; onSaveInstanceState always writes both
        // keys.
        periods = saved?.getInt("periods") ?: prefs.getInt("periods", 23)
        restoredScroll = saved?.getInt("scrollY")
        // Content draws behind the system bars; the insets listener below pads the root so the
        // content is not covered.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.appBackgroundColor { palette.background }
        chrome = NativeChartChrome(
            this,
            { finish() },
            { showGames() },
            { showViews() },
            { showMore() },
        )
        root.addView(chrome)
        scroll = ScrollView(this).apply {
            isFillViewport = false
            clipToPadding = false
            setPadding(dp(8), dp(8), dp(8), dp(8))
            appBackgroundColor { palette.background }
        }
        cards = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(cards)
        val body = FrameLayout(this)
        body.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        // Fills the same frame as the scroll and covers it while showing loading or error text;
        // tapping it runs a full refresh.
        status = TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 15f
            appTextColor { palette.secondary }
            appBackgroundColor { palette.background }
            setPadding(dp(20), dp(20), dp(20), dp(20))
            setOnClickListener { load(refresh = true, scrollToLatest = true) }
        }
        body.addView(status, FrameLayout.LayoutParams(-1, -1))
        busy = ProgressBar(this)
        body.addView(busy, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER))
        // Height 0 with weight 1 makes the body take whatever height the chrome leaves.
        root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout(),
            )
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        AppTheme.applyWindow(window, AppTheme.colors(this))
        engine = NativeDesktopGraphicEngine(this)
        // An invalid stored count shows an error instead of loading. loading stays false, so the
        // period menu can still be opened to recover.
        if (periods !in NativeKl8PartitionReport.periodOptions) {
            failure("保存的区分图期数无效，请点击历史期数重新选择")
        } else {
            // Jumps to the latest period only on a fresh start; after recreation the saved scroll
            // position is restored instead.
            load(refresh = true, scrollToLatest = saved == null)
        }
    }

    private fun update() {
        // Rebuilds the chrome controls so the period label shows the current count and the enabled
        // state follows loading and exporting.
        chrome.update("kl8", "partition", listOf(
            NativeChartChrome.Control("periods", "历史", "$periods 期", { showPeriods() }),
            NativeChartChrome.Control(
                "latest", "", "最新期",
                { latest() }, dropdown = false,
            ),
            NativeChartChrome.Control(
                "copy", "", "复制长图",
                { export(copy = true) }, dropdown = false,
            ),
        ), enabled = !loading && !exporting)
    }

    private fun latest() {
        // Posted so the scroll runs after the newly added cards have been laid out.
        scroll.post {
            scroll.fullScroll(android.view.View.FOCUS_DOWN)
        }
    }

    /**
     * Cancels any pending fetch and engine render and claims a new generation token before
     * starting.
     */
    private fun load(refresh: Boolean, scrollToLatest: Boolean) {
        // A running export blocks reloads because export reads report.
        if (exporting) return
        if (periods !in NativeKl8PartitionReport.periodOptions) {
            failure("保存的区分图期数无效，请点击历史期数重新选择")
            return
        }
        request?.cancel()
        engine.cancel()
        val token = ++generation
        loading = true
        busy.visibility = android.view.View.VISIBLE
        update()
        // When a report already exists, the old cards stay visible during the reload and only the
        // spinner shows.
        if (report == null) {
            status.text = "正在加载快乐8区分图…"
            status.visibility = android.view.View.VISIBLE
        }
        val request = scope.launch {
            try {
                // 恢复或主动切换期数只重算已缓存的历史；刷新仍向服务端读取最新开奖。
                val rows = if (!refresh && history != null) {
                    // requireNotNull is needed because history is a mutable property and the null
                    // check above cannot smart-cast it.
                    requireNotNull(history)
                } else {
                    val api = NativeApiClient(this@NativeKl8PartitionActivity)
                    val draws = NativeDesktopTrendData.decodeHistory(
                        api.request("/api/lottery/history/kl8"),
                        "kl8",
                    )
                    // Each row becomes {period, date, values}, with the values converted to ints.
                    JSONArray(draws.map { row ->
                        JSONObject()
                            .put("period", row.period)
                            .put("date", row.date)
                            .put("values", JSONArray(row.values.map { it.toInt() }))
                    })
                }
                // Rechecked after the network suspension because another load or onDestroy may
                // have claimed a newer token.
                if (token != generation) return@launch
                // The rows are compared by their serialized JSON. For example, a 60-second refresh
                // that finds no new draw and the same period count skips the render and just
                // clears the busy state.
                if (report != null && history?.toString() == rows.toString() &&
                    report?.periods == periods
                ) {
                    loading = false
                    busy.visibility = android.view.View.GONE
                    update()
                    if (scrollToLatest) latest()
                    return@launch
                }
                // Captured so the value saved to preferences is the count this render used.
                val count = periods
                engine.render(JSONObject()
                    .put("kind", "partition")
                    .put("game", "kl8")
                    .put("periodCount", count)
                    .put("rows", rows),
                ) { result ->
                    if (token != generation || isDestroyed) return@render
                    // An engine failure clears the report and shows a retry message; history keeps
                    // its previous rows.
                    val error = result.exceptionOrNull()
                    if (error != null) {
                        failure("区分图计算失败：${error.message}，点击重试")
                        return@render
                    }
                    try {
                        val next = NativeKl8PartitionReport
                            .decode(result.getOrThrow())
                        // history and report change only after the decode succeeds, so invalid
                        // output leaves the cached rows unchanged.
                        history = rows
                        report = next
                        cards.removeAllViews()
                        next.cards.forEach { card ->
                            cards.addView(
                                NativeKl8PartitionCard(
                                    this@NativeKl8PartitionActivity,
                                    card,
                                    ::openPeriod,
                                ),
                                LinearLayout.LayoutParams(-1, -2).apply {
                                    bottomMargin = dp(12)
                                },
                            )
                        }
                        loading = false
                        busy.visibility = android.view.View.GONE
                        status.visibility = android.view.View.GONE
                        scroll.visibility = android.view.View.VISIBLE
                        // The count is saved to preferences only after a successful render.
                        prefs.edit().putInt("periods", count).apply()
                        update()
                        // 重建后恢复保存的滚动位置，否则按需跳到最新期。
                        val restored = restoredScroll
                        // A restored position takes priority over scrollToLatest and is applied
                        // only once.
                        if (restored != null) {
                            scroll.post { scroll.scrollTo(0, restored) }
                            restoredScroll = null
                        } else if (scrollToLatest) {
                            latest()
                        }
                    } catch (error: Exception) {
                        failure("区分图数据无效：${error.message}，点击重试")
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only the current generation reports errors, so an outdated failure cannot cover
                // a newer result.
                if (token == generation) failure("区分图加载失败：${error.message}，点击重试")
            }
        }
        this.request = request
    }

    /**
     * Clears report, which makes export return early and makes the next load show the status text
     * again. The scroll is hidden with INVISIBLE rather than GONE.
     */
    private fun failure(message: String) {
        loading = false
        report = null
        busy.visibility = android.view.View.GONE
        scroll.visibility = android.view.View.INVISIBLE
        status.text = message
        status.visibility = android.view.View.VISIBLE
        update()
    }

    private fun openPeriod(period: String) {
        // 在走势图中打开所点期号。
        if (loading || exporting) return
        // Passes the tapped period as the chart_cutoff extra to the trend screen and closes this
        // one.
        startActivity(
            NativeDesktopTrendActivity.intentForView(
                this,
                "kl8",
                "trend",
            ).putExtra("chart_cutoff", period),
        )
        finish()
    }

    private fun showPeriods() {
        if (loading || exporting) return
        quickPopup?.dismiss()
        val anchor = chrome.anchor("periods")
        // The selected value comes back as the Int period; refresh = false reuses the cached
        // history if it exists.
        val options = NativeKl8PartitionReport.periodOptions.map { it to "$it 期" }
        quickPopup = NativeChartQuickMenu.show(
            this, anchor, "区分图历史期数", options, periods,
        ) { selected ->
            periods = selected as Int
            load(refresh = false, scrollToLatest = true)
        }
    }

    private fun showGames() {
        quickPopup?.dismiss()
        quickPopup = NativeChartQuickMenu.show(
            this,
            chrome.gameButton,
            "彩种",
            NativeDesktopTrendData.games,
            "kl8",
        ) { gameId ->
            if (gameId != "kl8") {
                startActivity(
                    NativeDesktopTrendActivity.intentForView(
                        this,
                        gameId,
                        "trend",
                    ),
                )
                finish()
            }
        }
    }

    private fun showViews() {
        quickPopup?.dismiss()
        quickPopup = NativeChartQuickMenu.show(
            this,
            chrome.viewButton,
            "图表类型",
            NativeDesktopTrendData.chartViewsFor("kl8"),
            "partition",
        ) { viewId ->
            if (viewId != "partition") {
                // atlas and relation open the graphic activity; every other view id opens the
                // trend activity.
                startActivity(
                    when (viewId) {
                        "atlas", "relation" -> NativeDesktopGraphicActivity.intent(
                            this,
                            "kl8",
                            viewId,
                        )
                        else -> NativeDesktopTrendActivity.intentForView(
                            this,
                            "kl8",
                            viewId,
                        )
                    },
                )
                finish()
            }
        }
    }

    private fun showMore() {
        // 图片导出期间不打开设置面板。
        if (exporting) return
        quickPopup?.dismiss()
        panel?.dismiss()
        // groups[0] and groups[1] follow the order of the two section titles passed here.
        panel = NativeChartSettingsUi.show(
            this,
            palette,
            "区分图设置",
            "红格为开奖号；青格为模拟选号，等待开奖",
            listOf("显示", "导出"),
        ) { groups, dialog ->
            NativeChartSettingsUi.option(groups[0], palette, "历史期数：$periods 期") {
                dialog.dismiss(); showPeriods()
            }
            NativeChartSettingsUi.option(groups[0], palette, "回到最新期") {
                dialog.dismiss(); latest()
            }
            NativeChartSettingsUi.option(groups[0], palette, "刷新开奖历史") {
                dialog.dismiss()
                load(refresh = true, scrollToLatest = false)
            }
            NativeChartSettingsUi.option(groups[1], palette, "复制完整区分图") {
                dialog.dismiss(); export(copy = true)
            }
            NativeChartSettingsUi.option(groups[1], palette, "分享完整区分图") {
                dialog.dismiss(); export(copy = false)
            }
        }
    }

    /**
     * Painting runs on the main thread; PNG compression and writing the file run on the IO
     * dispatcher. The outer finally resets exporting and the spinner after success, failure or
     * cancellation.
     */
    private fun export(copy: Boolean) {
        val source = report ?: return
        if (loading || exporting) return
        exporting = true
        busy.visibility = android.view.View.VISIBLE
        update()
        scope.launch {
            try {
                val bitmap = NativeKl8PartitionPainter.export(source)
                val uri = try {
                    withContext(Dispatchers.IO) {
                        // check fails the export if compress returns false; the error is caught
                        // below and shown as a toast.
                        val bytes = ByteArrayOutputStream().use { output ->
                            check(bitmap.compress(
                                Bitmap.CompressFormat.PNG, 100, output,
                            ))
                            output.toByteArray()
                        }
                        // Copying writes through ShareFileProvider.writeClipboardImage; sharing
                        // writes a file whose name is made unique by the current time in
                        // milliseconds.
                        if (copy) {
                            ShareFileProvider.writeClipboardImage(
                                this@NativeKl8PartitionActivity,
                                bytes,
                            )
                        } else {
                            ShareFileProvider.writeShareFile(
                                this@NativeKl8PartitionActivity,
                                bytes,
                                "快乐8区分图-${System.currentTimeMillis()}.png",
                            )
                        }
                    }
                } finally {
                    // 无论成功与否都归还 Bitmap 的 native 缓冲。
                    bitmap.recycle()
                }
                // The bitmap has already been recycled here; only the returned URI is used from
                // this point on.
                if (copy) {
                    getSystemService(ClipboardManager::class.java)!!
                        .setPrimaryClip(ClipData.newUri(
                            contentResolver, "完整区分图", uri,
                        ))
                    Toast.makeText(
                        this@NativeKl8PartitionActivity,
                        "完整区分图已复制",
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    // clipData together with FLAG_GRANT_READ_URI_PERMISSION lets the chosen app
                    // read the content URI.
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "image/png"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        clipData = ClipData.newUri(contentResolver, "区分图", uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }, "分享区分图"))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Toast.makeText(
                    this@NativeKl8PartitionActivity,
                    "导出失败：${error.message}",
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                exporting = false
                busy.visibility = android.view.View.GONE
                update()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes when returning to the screen, except on the first resume or while work is in
        // progress.
        if (resumedOnce && !loading && !exporting) {
            load(refresh = true, scrollToLatest = false)
        }
        resumedOnce = true
        refreshJob?.cancel()
        // Replaces any earlier loop. Every 60 s it refreshes unless a load or export is running or
        // the settings panel or a quick menu is open.
        refreshJob = scope.launch {
            while (isActive) {
                delay(60_000)
                if (!loading && !exporting && panel?.isShowing != true &&
                    quickPopup?.isShowing != true
                ) {
                    load(refresh = true, scrollToLatest = false)
                }
            }
        }
    }

    override fun onPause() {
        // Stops the refresh loop and closes the quick menu; the settings panel stays open.
        refreshJob?.cancel()
        quickPopup?.dismiss()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("periods", periods)
        outState.putInt("scrollY", scroll.scrollY)
    }

    override fun onDestroy() {
        // Bumping the generation makes any render callback still pending return without touching
        // views.
        generation++
        request?.cancel()
        panel?.dismiss()
        scope.cancel()
        // The guard covers the case where onCreate never reached the engine assignment.
        if (::engine.isInitialized) engine.destroy()
        super.onDestroy()
    }

    /**
     * Converts dp to pixels through NativeChartSettingsUi.dp.
     */
    private fun dp(value: Int): Int =
        NativeChartSettingsUi.dp(this, value)
}
