/*
 * Shows a screen of per-number omission and hot/cold statistics for one selectable game and zone,
 * built entirely in code without XML layouts. onCreate reads the game from the launching intent,
 * builds a fixed header plus a scrollable body, then calls load, which fetches the game's draw
 * history on the main-thread coroutine scope and turns it into an omission report and a
 * temperature report. Every state (loading, result, error) clears the body and rebuilds it from
 * scratch, always starting with the game selector. The game, zone and metric fields hold the
 * current selection. Changing game or zone triggers a new load, while changing metric only
 * re-renders the reports already fetched.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.elvozo.app.R
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appImageTint
import com.elvozo.app.theme.appTextColor
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class NativeOmissionActivity : Activity() {
    companion object {
        /**
         * Intent key read in onCreate; the METRIC_ values below are the option keys stored in the
         * metric field and compared by the row builders.
         */
        private const val EXTRA_GAME = "native_omission_game"
        private const val METRIC_CURRENT = "current"
        private const val METRIC_MAXIMUM = "maximum"
        private const val METRIC_AVERAGE = "average"
        private const val METRIC_TEMPERATURE = "temperature"

        @JvmStatic
        fun intent(context: Context, game: String = "fc3d"): Intent {
            return Intent(context, NativeOmissionActivity::class.java)
                .putExtra(EXTRA_GAME, game)
        }
    }

    private val api by lazy { NativeApiClient(this) }
    /**
     * Each load takes a token from this session, and results are applied only while
     * isCurrent(token) holds, so a slow older request cannot overwrite a newer one.
     */
    private val taskSession = NativeTaskSession()
    /**
     * Created in onCreate, so nothing may launch on it before then.
     */
    private lateinit var scope: CoroutineScope

    private lateinit var title: TextView
    private lateinit var back: ImageButton
    private lateinit var body: LinearLayout

    private var game = "fc3d"
    /**
     * Must be one of the current game's zone keys or empty; onCreate, the game selector and load
     * all reset it to the first zone when needed.
     */
    private var zoneKey = "main"
    private var metric = METRIC_CURRENT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SupervisorJob keeps one failed load from cancelling the scope, and
        // Dispatchers.Main.immediate lets the coroutine touch views directly after the request
        // returns.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        game = intent.getStringExtra(EXTRA_GAME).orEmpty().ifBlank { "fc3d" }
        // An empty string stands for a game that has no zones.
        zoneKey = NativeOmissionData.zonesForGame(game).firstOrNull()?.key.orEmpty()
        buildUi()
        load()
    }

    override fun onDestroy() {
        // Cancelling the session before the scope means a request finishing during teardown no
        // longer counts as current.
        taskSession.cancel()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    private fun buildUi() {
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.appBackgroundColor { AppColors.page }

        val header = FrameLayout(this)
        header.appBackgroundColor { AppColors.panel }
        header.elevation = dp(2).toFloat()
        back = ImageButton(this).apply {
            setImageResource(R.drawable.ic_chat_back)
            appImageTint { AppTheme.colors(context).text }
            appBackgroundColor { Color.TRANSPARENT }
            contentDescription = "返回"
            setPadding(dp(10), dp(10), dp(10), dp(10))
            setOnClickListener { finish() }
        }
        // The 48dp start margin and end margin on the title match this button's width, so the
        // title stays centred and never overlaps it.
        header.addView(back, FrameLayout.LayoutParams(dp(48), dp(52), Gravity.START or Gravity.CENTER_VERTICAL))
        title = TextView(this).apply {
            text = "遗漏分析"
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            appTextColor { AppColors.text }
            gravity = Gravity.CENTER
        }
        header.addView(title, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply {
            leftMargin = dp(48)
            rightMargin = dp(48)
        })

        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(24))
        }
        root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(
            ScrollView(this).apply {
                addView(body)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        )
        setContentView(root)

        // Pushes the header content below the status bar and lifts the whole page above the bottom
        // system bar; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener { view, insets ->
            val bar = insets.getInsets(WindowInsets.Type.systemBars())
            header.setPadding(0, bar.top, 0, 0)
            view.setPadding(0, 0, 0, bar.bottom)
            insets
        }
        // ORs in the light-status-bar flag so any flags already set on the decor view are kept.
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    private fun load() {
        // Shown before the request starts, so the selector stays usable and a new choice can begin
        // another load.
        renderLoading()
        val token = taskSession.begin()
        scope.launch {
            try {
                val response = api.request("/api/lottery/history/$game")
                // A newer load has started; drop this result.
                if (!taskSession.isCurrent(token)) return@launch
                // The history helper gets a count of 50 from the response, while the omission
                // report gets a window argument of 30.
                val winningNumbers = NativeLotteryData.history(response, 50)
                val zones = NativeOmissionData.zonesForGame(game)
                // Guards against a zoneKey left over from another game: if the current game has no
                // zone with that key, the first zone is used, or an empty key when there are none.
                if (zones.none { it.key == zoneKey }) zoneKey = zones.firstOrNull()?.key.orEmpty()
                val omission = NativeOmissionData.report(winningNumbers, game, zoneKey, 30)
                val temperature = NativeTemperatureData.report(winningNumbers, game, zoneKey)
                render(omission, temperature, NativeLotteryData.updatedAt(response))
            } catch (error: NativeApiException) {
                if (taskSession.isCurrent(token)) renderError(error.error)
            } catch (error: Exception) {
                if (taskSession.isCurrent(token)) {
                    renderError(NativeErrorState(NativeErrorKind.UNKNOWN, "UNKNOWN", error.message ?: "遗漏数据读取失败"))
                }
            }
        }
    }

    private fun renderLoading() {
        body.removeAllViews()
        body.addView(gameSelector())
        body.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ProgressBar(this@NativeOmissionActivity).apply { isIndeterminate = true })
                addView(
                    TextView(this@NativeOmissionActivity).apply {
                        text = "正在读取近30期开奖"
                        textSize = 14f
                        appTextColor { AppColors.muted }
                        setPadding(dp(10), 0, 0, 0)
                    }
                )
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64))
            }
        )
    }

    /**
     * The metric buttons re-run render with the same captured reports, so switching metric costs
     * no request and only the zone and game selectors call load.
     */
    private fun render(
        omission: NativeOmissionReport,
        temperature: NativeTemperatureReport,
        updatedAt: String
    ) {
        body.removeAllViews()
        body.addView(gameSelector())
        val zones = NativeOmissionData.zonesForGame(game)
        // A zone bar appears only when there is a real choice, meaning more than one zone.
        if (zones.size > 1) {
            body.addView(
                optionBar(
                    options = zones.map { it.key to it.name },
                    selected = zoneKey
                ) {
                    zoneKey = it
                    load()
                }
            )
        }
        body.addView(
            optionBar(
                options = listOf(
                    METRIC_CURRENT to "当前遗漏",
                    METRIC_MAXIMUM to "最大遗漏",
                    METRIC_AVERAGE to "平均遗漏",
                    METRIC_TEMPERATURE to "冷热"
                ),
                selected = metric
            ) {
                metric = it
                render(omission, temperature, updatedAt)
            }
        )
        // The window shown comes from the report behind the active metric. With zone name A,
        // window 30 and blank updatedAt the text is "A · 固定近30期"; a non-blank updatedAt adds " ·
        // 更新 " and that value.
        body.addView(TextView(this).apply {
            text = "${omission.zone.name} · 固定近${if (metric == METRIC_TEMPERATURE) temperature.window else omission.window}期" +
                updatedAt.takeIf { it.isNotBlank() }?.let { " · 更新 $it" }.orEmpty()
            textSize = 12f
            appTextColor { AppColors.muted }
            setPadding(0, dp(8), 0, dp(8))
        })
        body.addView(headerRow(metric))
        // Looked up by number per row; a number missing from the temperature stats gives null and
        // its cell shows "-". If numbers repeat, associateBy keeps the last entry.
        val temperatureByNumber = temperature.stats.associateBy { it.number }
        omission.stats.forEach { body.addView(statRow(it, metric, temperatureByNumber[it.number])) }
    }

    /**
     * Rebuilt on every render, so its highlight always reflects the current game field.
     */
    private fun gameSelector(): View {
        val scroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
        }
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        allGames().forEach { item ->
            val button = Button(this).apply {
                appControlTheme()
                text = item.name
                isSelected = item.key == game
                appTextColor { if (item.key == game) AppColors.accent else AppColors.text }
                setOnClickListener {
                    // Tapping the game already shown does nothing, which avoids a pointless
                    // reload.
                    if (game == item.key) return@setOnClickListener
                    game = item.key
                    zoneKey = NativeOmissionData.zonesForGame(game).firstOrNull()?.key.orEmpty()
                    load()
                }
                layoutParams = LinearLayout.LayoutParams(dp(92), dp(44)).apply { marginEnd = dp(6) }
            }
            row.addView(button)
        }
        scroll.addView(row)
        scroll.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50))
        return scroll
    }

    /**
     * The callback receives the option key, not its label; the button whose key equals selected is
     * drawn in the accent colour.
     */
    private fun optionBar(
        options: List<Pair<String, String>>,
        selected: String,
        onSelect: (String) -> Unit
    ): View {
        val scroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        options.forEach { (key, label) ->
            row.addView(
                Button(this).apply {
                    appControlTheme()
                    text = label
                    appTextColor { if (key == selected) AppColors.accent else AppColors.text }
                    setOnClickListener { onSelect(key) }
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        dp(42)
                    ).apply { marginEnd = dp(6) }
                }
            )
        }
        scroll.addView(row)
        scroll.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))
        return scroll
    }

    /**
     * Uses the same weights as statRow (1.1, 1, 1, 1) so header and data columns line up; the
     * fourth heading follows the metric.
     */
    private fun headerRow(metric: String): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            appBackgroundColor { AppColors.chartHeader }
            setPadding(dp(10), dp(8), dp(10), dp(8))
            addView(cell("号码", true), weightParams(1.1f))
            addView(cell("当前", true), weightParams(1f))
            addView(cell("最大", true), weightParams(1f))
            addView(cell(if (metric == METRIC_TEMPERATURE) "冷热" else "平均", true), weightParams(1f))
        }
    }

    /**
     * Only the column matching the active metric is emphasised; the fourth column is shared by
     * average and temperature, so it is bold for either.
     */
    private fun statRow(
        stat: NativeOmissionStat,
        metric: String,
        temperature: NativeTemperatureStat?
    ): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            appBackgroundColor { AppColors.panel }
            setPadding(dp(10), dp(8), dp(10), dp(8))
            // Pads to two digits, so 7 shows as "07" and 12 stays "12".
            addView(cell(stat.number.toString().padStart(2, '0'), false), weightParams(1.1f))
            addView(cell(stat.current.toString(), metric == METRIC_CURRENT), weightParams(1f))
            addView(cell(stat.maximum.toString(), metric == METRIC_MAXIMUM), weightParams(1f))
            addView(
                cell(
                    if (metric == METRIC_TEMPERATURE) {
                        temperature?.let { "${it.state.label} ${it.count}" } ?: "-"
                    } else {
                        // Locale.US fixes the decimal point regardless of device locale; 3.14
                        // shows as "3.1".
                        String.format(Locale.US, "%.1f", stat.average)
                    },
                    metric == METRIC_AVERAGE || metric == METRIC_TEMPERATURE
                ),
                weightParams(1f)
            )
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(1) }
        }
    }

    private fun cell(value: String, emphasize: Boolean): TextView {
        return TextView(this).apply {
            text = value
            textSize = 13f
            gravity = Gravity.CENTER
            typeface = if (emphasize) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            appTextColor { if (emphasize) AppColors.accent else AppColors.text }
        }
    }

    private fun weightParams(weight: Float): LinearLayout.LayoutParams {
        // Zero width hands all horizontal space to the weights; height is fixed at 34dp.
        return LinearLayout.LayoutParams(0, dp(34), weight)
    }

    /**
     * Retry calls load again with the current game and zone, so it repeats the same request.
     */
    private fun renderError(error: NativeErrorState) {
        body.removeAllViews()
        body.addView(gameSelector())
        body.addView(TextView(this).apply {
            text = "${error.message}\n错误类型：${error.kind}"
            textSize = 14f
            appTextColor { AppColors.muted }
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(22), dp(12), dp(22))
        })
        body.addView(
            Button(this).apply {
                appControlTheme()
                text = "重试"
                setOnClickListener { load() }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))
        )
    }

    private fun allGames(): List<NativeToolGame> {
        // Welfare games come first, then sports games, which sets the button order in the
        // selector.
        return NativeToolsCatalog.welfareGames + NativeToolsCatalog.sportsGames
    }

    /**
     * Adds 0.5 before truncating so the pixel value rounds to nearest: 3dp at density 1.5 is 4.5,
     * plus 0.5 gives 5px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
