/*
 * Shows an omission trend chart for one number in one zone of a chosen lottery game. onCreate
 * reads the intent extras with fallbacks and builds a fixed header and scrolling body, then load
 * fetches the game's history and render rebuilds the body from it. The fields game, zoneKey,
 * number, rows and updatedAt are shared state. Switching game resets zone and number and calls
 * load again, while zone and number buttons only re-render from the cached rows. A token from
 * taskSession lets each load tell whether a newer load has started since.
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
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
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

class NativeOmissionChartActivity : Activity() {
    /**
     * Created in onCreate and cancelled in onDestroy. Main.immediate keeps view updates on the
     * main thread, and SupervisorJob stops one failed child from cancelling the scope.
     */
    private lateinit var scope: CoroutineScope
    /**
     * Each load takes a fresh token, so a slow response from an earlier load (retry or game
     * switch) is ignored once a newer one exists.
     */
    private val taskSession = NativeTaskSession()
    private val api by lazy { NativeApiClient(this) }
    private lateinit var titleView: TextView
    private lateinit var body: LinearLayout
    private var game = "fc3d"
    private var zoneKey = "main"
    private var number = 0
    /**
     * Cached history used by render, so changing zone or number needs no network call.
     */
    private var rows: List<NativeDrawRow> = emptyList()
    private var updatedAt = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // A missing or blank game extra falls back to "fc3d".
        game = intent.getStringExtra(EXTRA_GAME).orEmpty().ifBlank { "fc3d" }
        // Falls back to the game's first zone key, or an empty string if the game has no zones. In
        // that case render later finds no zone and returns.
        zoneKey = intent.getStringExtra(EXTRA_ZONE).orEmpty()
            .ifBlank { NativeOmissionData.zonesForGame(game).firstOrNull()?.key.orEmpty() }
        // Not checked against the zone's range here; load clamps it once the history arrives.
        number = intent.getIntExtra(
            EXTRA_NUMBER,
            NativeOmissionData.zonesForGame(game).firstOrNull()?.minimum ?: 0
        )
        buildUi()
        load()
    }

    override fun onDestroy() {
        taskSession.cancel()
        scope.cancel()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor { AppColors.page }
        }
        val header = FrameLayout(this).apply {
            appBackgroundColor { AppColors.panel }
            elevation = dp(2).toFloat()
        }
        ImageButton(this).apply {
            setImageResource(R.drawable.ic_chat_back)
            appImageTint { AppTheme.colors(context).text }
            appBackgroundColor { Color.TRANSPARENT }
            contentDescription = "返回"
            setPadding(dp(10), dp(10), dp(10), dp(10))
            setOnClickListener { finish() }
            header.addView(
                this,
                FrameLayout.LayoutParams(dp(48), dp(52), Gravity.START or Gravity.CENTER_VERTICAL)
            )
        }
        // Kept as a field because render replaces the title with the game's name.
        titleView = TextView(this).apply {
            text = "遗漏趋势"
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            appTextColor { AppColors.text }
            gravity = Gravity.CENTER
        }
        // The 48dp side margins match the back button's width, so the centred title never runs
        // under it.
        header.addView(
            titleView,
            FrameLayout.LayoutParams(-1, dp(52)).apply { leftMargin = dp(48); rightMargin = dp(48) }
        )
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(24))
        }
        root.addView(header, LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT))
        // A height of 0 with weight 1 lets the scroll area fill whatever space the header leaves.
        root.addView(
            ScrollView(this).apply { addView(body) },
            LinearLayout.LayoutParams(-1, 0, 1f)
        )
        setContentView(root)
        // Pads the header by the top system bar and the root by the bottom bar, so content stays
        // clear of both.
        root.setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            header.setPadding(0, bars.top, 0, 0)
            view.setPadding(0, 0, 0, bars.bottom)
            insets
        }
        // Requests dark status bar icons over the light header.
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    private fun load() {
        body.removeAllViews()
        body.addView(ProgressBar(this).apply { isIndeterminate = true }, LinearLayout.LayoutParams(-1, dp(48)))
        // Taken before launching, and checked after the suspending request returns.
        val token = taskSession.begin()
        scope.launch {
            try {
                val response = api.request("/api/lottery/history/$game")
                // A stale response leaves all state and views untouched.
                if (!taskSession.isCurrent(token)) return@launch
                rows = NativeLotteryData.history(response, 50)
                updatedAt = NativeLotteryData.updatedAt(response)
                // A zone key from the intent that this game lacks is replaced by the game's first
                // zone.
                if (NativeOmissionData.zonesForGame(game).none { it.key == zoneKey }) {
                    zoneKey = NativeOmissionData.zonesForGame(game).firstOrNull()?.key.orEmpty()
                }
                // Clamps the number into the zone's inclusive range. For a range of 1..33, a
                // number of 40 becomes 1.
                NativeOmissionData.zonesForGame(game).firstOrNull { it.key == zoneKey }?.let {
                    if (number !in it.minimum..it.maximum) number = it.minimum
                }
                render()
            } catch (error: NativeApiException) {
                if (taskSession.isCurrent(token)) showError(error.error)
            } catch (error: Exception) {
                if (taskSession.isCurrent(token)) {
                    showError(NativeErrorState(NativeErrorKind.UNKNOWN, "UNKNOWN", error.message ?: "遗漏趋势读取失败"))
                }
            }
        }
    }

    private fun render() {
        // Without a matching zone, render returns before clearing body, so the current body stays
        // as it is.
        val zone = NativeOmissionData.zonesForGame(game).firstOrNull { it.key == zoneKey } ?: return
        val model = NativeOmissionChartData.series(rows, game, zoneKey, number)
        titleView.text = "${gameName(game)}遗漏趋势"
        body.removeAllViews()
        body.addView(gameBar())
        // The zone selector appears only when the game has more than one zone.
        if (NativeOmissionData.zonesForGame(game).size > 1) body.addView(zoneBar())
        body.addView(numberBar(zone))
        body.addView(TextView(this).apply {
            // Summary line. The update suffix is dropped when updatedAt is blank.
            text = "${zone.name} · ${number.formatNumber()} · 近${model.window}期 · 最大遗漏${model.maximum}期${if (updatedAt.isBlank()) "" else " · 更新 $updatedAt"}"
            textSize = 13f
            appTextColor { AppColors.muted }
            setPadding(0, dp(8), 0, dp(8))
        })
        body.addView(
            NativeOmissionChartView(this).apply { setSeries(model) },
            LinearLayout.LayoutParams(-1, dp(280)).apply { bottomMargin = dp(8) }
        )
        body.addView(TextView(this).apply {
            text = "橙点表示当期命中，折线表示从上一次命中后的连续遗漏期数。"
            textSize = 12f
            appTextColor { AppColors.muted }
        })
    }

    /**
     * The selected game is drawn in the accent colour, and tapping it again does nothing. Any
     * other game resets zone and number to its first zone and reloads, because the rows belong to
     * one game.
     */
    private fun gameBar(): View {
        val scroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        allGames().forEach { toolGame ->
            row.addView(Button(this).apply {
                appControlTheme()
                text = toolGame.name
                appTextColor { if (toolGame.key == game) AppColors.accent else AppColors.text }
                setOnClickListener {
                    if (toolGame.key == game) return@setOnClickListener
                    game = toolGame.key
                    zoneKey = NativeOmissionData.zonesForGame(game).firstOrNull()?.key.orEmpty()
                    number = NativeOmissionData.zonesForGame(game).firstOrNull()?.minimum ?: 0
                    load()
                }
            }, LinearLayout.LayoutParams(dp(92), dp(44)).apply { marginEnd = dp(6) })
        }
        scroll.addView(row)
        scroll.layoutParams = LinearLayout.LayoutParams(-1, dp(50))
        return scroll
    }

    /**
     * Changing zone keeps the current number if it fits the new range and otherwise uses the
     * range's minimum. It then re-renders from cached rows without fetching.
     */
    private fun zoneBar(): View = optionBar(
        NativeOmissionData.zonesForGame(game).map { it.key to it.name },
        zoneKey
    ) {
        zoneKey = it
        NativeOmissionData.zonesForGame(game).firstOrNull { zone -> zone.key == it }?.let { zone ->
            if (number !in zone.minimum..zone.maximum) number = zone.minimum
        }
        render()
    }

    /**
     * One button per value of the inclusive range, with the selected value in the accent colour.
     */
    private fun numberBar(zone: NativeOmissionZone): View {
        val scroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        (zone.minimum..zone.maximum).forEach { value ->
            row.addView(Button(this).apply {
                appControlTheme()
                text = value.formatNumber()
                appTextColor { if (value == number) AppColors.accent else AppColors.text }
                setOnClickListener { number = value; render() }
            }, LinearLayout.LayoutParams(dp(52), dp(44)).apply { marginEnd = dp(4) })
        }
        scroll.addView(row)
        scroll.layoutParams = LinearLayout.LayoutParams(-1, dp(50))
        return scroll
    }

    /**
     * Builds a horizontal row of wrap-content buttons from key/label pairs. The button whose key
     * equals selected is highlighted, and clicks pass the key to onSelect.
     */
    private fun optionBar(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit): View {
        val scroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        options.forEach { (key, label) ->
            row.addView(Button(this).apply {
                appControlTheme()
                text = label
                appTextColor { if (key == selected) AppColors.accent else AppColors.text }
                setOnClickListener { onSelect(key) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(42)).apply { marginEnd = dp(6) })
        }
        scroll.addView(row)
        scroll.layoutParams = LinearLayout.LayoutParams(-1, dp(48))
        return scroll
    }

    /**
     * Replaces the body with the message and error kind. Retry calls load, which takes a new
     * token.
     */
    private fun showError(error: NativeErrorState) {
        body.removeAllViews()
        body.addView(TextView(this).apply {
            text = "${error.message}\n错误类型：${error.kind}"
            textSize = 14f
            appTextColor { AppColors.muted }
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(22), dp(12), dp(22))
        })
        body.addView(Button(this).apply {
            appControlTheme()
            text = "重试"
            setOnClickListener { load() }
        }, LinearLayout.LayoutParams(-1, dp(48)))
    }

    /**
     * Welfare games come first in the game bar, followed by sports games.
     */
    private fun allGames(): List<NativeToolGame> = NativeToolsCatalog.welfareGames + NativeToolsCatalog.sportsGames
    /**
     * An unknown key is shown upper-cased.
     */
    private fun gameName(key: String): String = allGames().firstOrNull { it.key == key }?.name ?: key.uppercase(Locale.ROOT)
    /**
     * Pads single digits, so 7 gives "07" and 12 stays "12". A negative value such as -1 already
     * has two characters and stays "-1".
     */
    private fun Int.formatNumber(): String = if (this < 10) toString().padStart(2, '0') else toString()
    /**
     * Rounds to the nearest pixel. At density 2.75, dp(2) is 5.5 + 0.5 = 6.0, so 6px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private const val EXTRA_GAME = "native_omission_chart_game"
        private const val EXTRA_ZONE = "native_omission_chart_zone"
        private const val EXTRA_NUMBER = "native_omission_chart_number"

        // Puts the zone only when it is non-blank and the number only when it is non-null, so
        // onCreate's fallbacks apply otherwise.
        fun intent(context: Context, game: String = "fc3d", zone: String? = null, number: Int? = null): Intent =
            Intent(context, NativeOmissionChartActivity::class.java).apply {
                putExtra(EXTRA_GAME, game)
                if (!zone.isNullOrBlank()) putExtra(EXTRA_ZONE, zone)
                if (number != null) putExtra(EXTRA_NUMBER, number)
            }
    }
}
