/*
 * Shows lottery draw results on one screen that switches between a poster-style list of the latest
 * draws, which can be filtered to one game, and a per-game history list. onCreate reads the route
 * and filter from intent extras, builds the fixed header-and-scroll skeleton once, then showLatest
 * or showHistory fills `content`. Each load takes a generation from taskSession and launches on
 * the main-thread scope. Its result or error is applied only while that generation is still
 * current, so a stale reply cannot overwrite a newer screen. The shared `route` field drives back
 * handling, colors and applyDrawAppearance, which re-skins the fixed views on every route change.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.PictureDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.WindowCompat

import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.AppThemeMode
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appImageTint
import com.elvozo.app.theme.appTextColor
import com.caverock.androidsvg.SVG

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class NativeLotteryActivity : Activity() {
    /**
     * Created in onCreate with a SupervisorJob, so one failed launch does not cancel the others,
     * and Main.immediate, so view updates run on the main thread. Cancelled in onDestroy.
     */
    private lateinit var scope: CoroutineScope
    private lateinit var root: LinearLayout
    private lateinit var header: FrameLayout
    private lateinit var title: TextView
    private lateinit var back: ImageButton
    private lateinit var refresh: ImageButton
    private lateinit var content: LinearLayout
    /**
     * Built on first use, at the first request.
     */
    private val api by lazy { NativeApiClient(this) }
    /**
     * begin() is called at the start of every load, and its generation is checked with isCurrent
     * before any result or error touches the views.
     */
    private val taskSession = NativeTaskSession()
    /**
     * One of the ROUTE_ constants. ROUTE_DETAIL only arrives through the route extra, and
     * showLatest preserves it.
     */
    private var route = ROUTE_LATEST
    /**
     * The game whose history is shown; refresh reloads it, and back from history clears it.
     */
    private var currentGame: NativeDrawSummary? = null
    /**
     * When non-null, the latest list keeps only draws whose `game` equals it, and the title uses
     * that game's name.
     */
    private var gameFilter: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // A missing or blank extra falls back to the latest list. intent() stores any key other
        // than "draw" verbatim, which is how "draw-detail" becomes ROUTE_DETAIL.
        route = intent.getStringExtra(EXTRA_ROUTE)?.takeIf { it.isNotBlank() } ?: ROUTE_LATEST
        gameFilter = intent.getStringExtra(EXTRA_GAME_FILTER)?.takeIf { it.isNotBlank() }
        buildUi()
        if (route == ROUTE_HISTORY) {
            // Opened straight into history, so a placeholder summary is built with only id and
            // name; showHistory reads nothing else. Example: id "ssq" with a blank name gives the
            // name "SSQ".
            val gameId = intent.getStringExtra(EXTRA_GAME).orEmpty()
            val gameName = intent.getStringExtra(EXTRA_GAME_NAME).orEmpty().ifBlank { gameId.uppercase(Locale.ROOT) }
            currentGame = NativeDrawSummary(gameId, gameName, "", "", emptyList())
            showHistory(currentGame!!)
        } else {
            showLatest()
        }
    }

    override fun onDestroy() {
        // Both are cancelled so no pending load can reach the views after the activity is gone.
        taskSession.cancel()
        scope.cancel()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // History and detail both step back to the latest list in place; only the latest route
        // closes the activity. This happens even when the activity was opened directly into
        // history.
        if (route == ROUTE_HISTORY) {
            route = ROUTE_LATEST
            currentGame = null
            showLatest()
        } else if (route == ROUTE_DETAIL) {
            // Must be reset before showLatest, which keeps ROUTE_DETAIL when it finds it.
            route = ROUTE_LATEST
            showLatest()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Builds the skeleton once: a vertical root holding a header (back, title and refresh overlaid
     * in a FrameLayout) and a scroll view wrapping `content`. The initial colors follow `route` at
     * build time, and later route changes re-skin them through applyDrawAppearance.
     */
    private fun buildUi() {
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            appBackground {
                if (route == ROUTE_HISTORY) GradientDrawable().apply { setColor(AppColors.page) }
                else NativeDrawPosterBackground(this@NativeLotteryActivity)
            }
        }
        header = FrameLayout(this).apply {
            // Zero is transparent, letting the poster background show behind the header outside
            // history.
            appBackgroundColor { if (route == ROUTE_HISTORY) AppColors.panel else 0 }
        }
        back = ImageButton(this).apply {
            setImageResource(com.elvozo.app.R.drawable.ic_chat_back)
            appImageTint { if (route == ROUTE_HISTORY) AppColors.text else Color.WHITE }
            appBackgroundColor { 0 }
            contentDescription = "返回"
            setPadding(dp(10), dp(10), dp(10), dp(10))
            // Routed through onBackPressed so the button follows the same route-stepping rules as
            // the system back key.
            setOnClickListener { onBackPressed() }
        }
        header.addView(back, FrameLayout.LayoutParams(dp(48), dp(52), Gravity.START or Gravity.CENTER_VERTICAL))
        title = TextView(this).apply {
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            appTextColor { if (route == ROUTE_HISTORY) AppColors.text else Color.WHITE }
            gravity = Gravity.CENTER
        }
        // The 48dp side margins match the button widths, so the centered title never runs under
        // either button.
        header.addView(title, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply {
            leftMargin = dp(48)
            rightMargin = dp(48)
        })
        refresh = ImageButton(this).apply {
            setImageResource(android.R.drawable.ic_popup_sync)
            appImageTint { if (route == ROUTE_HISTORY) AppColors.text else Color.WHITE }
            appBackgroundColor { 0 }
            contentDescription = "刷新"
            setPadding(dp(12), dp(12), dp(12), dp(12))
            setOnClickListener {
                // Reloads whatever the current route shows. In history with no currentGame it does
                // nothing.
                if (route == ROUTE_HISTORY) currentGame?.let(::showHistory) else showLatest()
            }
        }
        header.addView(refresh, FrameLayout.LayoutParams(dp(48), dp(52), Gravity.END or Gravity.CENTER_VERTICAL))
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(24))
        }
        val scroll = ScrollView(this).apply { addView(content) }
        root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)))
        // Zero height with weight 1 makes the scroll view take all the space below the header.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // The header grows by the status-bar inset and pads its content down by it, while the root
        // pads its bottom for the navigation bar. Example: a 48px top inset at density 2 makes the
        // header 104 + 48 = 152px. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener { view, rawInsets ->
            val insets = rawInsets.getInsets(WindowInsets.Type.systemBars())
            header.setPadding(0, insets.top, 0, 0)
            header.layoutParams.height = dp(52) + insets.top
            view.setPadding(0, 0, 0, insets.bottom)
            rawInsets
        }
        // Registers applyDrawAppearance with AppTheme under this key. It is also called directly
        // by each show method.
        AppTheme.bind(root, "draw-poster-appearance") { applyDrawAppearance() }
    }

    /**
     * Switches between two looks. History uses the theme's page and panel colors and shows the
     * title. Latest and detail use the poster background, a transparent header and white icons.
     * There the title is INVISIBLE rather than GONE, so it still holds its space between the
     * buttons.
     */
    private fun applyDrawAppearance() {
        val history = route == ROUTE_HISTORY
        root.background = if (history) GradientDrawable().apply { setColor(AppColors.page) }
        else NativeDrawPosterBackground(this)
        header.setBackgroundColor(if (history) AppColors.panel else Color.TRANSPARENT)
        val foreground = if (history) AppColors.text else Color.WHITE
        title.visibility = if (history) View.VISIBLE else View.INVISIBLE
        title.setTextColor(foreground)
        back.imageTintList = android.content.res.ColorStateList.valueOf(foreground)
        refresh.imageTintList = android.content.res.ColorStateList.valueOf(foreground)
        window.statusBarColor = if (history) AppColors.panel else 0xFFC80500.toInt()
        window.navigationBarColor = if (history) AppColors.page else 0xFF8E0000.toInt()
        // The legacy flag is set only in history when the current theme's panel equals the light
        // theme's panel. Otherwise only that bit is cleared, and the other flags are kept.
        window.decorView.systemUiVisibility =
            if (history && AppTheme.colors(this).panel == AppTheme.light.panel) {
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        // The same light or dark choice is also made through the insets controller, keyed on
        // AppTheme.mode rather than the panel comparison.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = history && AppTheme.mode == AppThemeMode.LIGHT
            isAppearanceLightNavigationBars = history && AppTheme.mode == AppThemeMode.LIGHT
        }
        // Poster mode drops the top padding so the banner sits directly under the header.
        content.setPadding(dp(16), if (history) dp(14) else 0, dp(16), dp(24))
    }

    /**
     * Leaves ROUTE_DETAIL alone and forces any other route to latest. It immediately shows an
     * undated banner and a loading row, then fetches.
     */
    private fun showLatest() {
        if (route != ROUTE_DETAIL) route = ROUTE_LATEST
        applyDrawAppearance()
        val detail = route == ROUTE_DETAIL
        val filter = gameFilter
        // Example: filter "dlt" with no name extra gives "DLT开奖". The title is hidden in this mode
        // but still set.
        title.text = when {
            filter != null -> "${intent.getStringExtra(EXTRA_GAME_NAME).orEmpty().ifBlank { filter.uppercase(Locale.ROOT) }}开奖"
            detail -> "开奖详情"
            else -> "开奖结果"
        }
        back.visibility = View.VISIBLE
        content.removeAllViews()
        content.addView(drawBanner(detail))
        val loading = loadingView("正在读取最新开奖")
        content.addView(loading)
        val generation = taskSession.begin()
        scope.launch {
            try {
                val payload = api.request("/api/lottery/latest")
                // A newer request has replaced this one; drop the stale result.
                if (!taskSession.isCurrent(generation)) return@launch
                // The filter is applied after parsing, so an unmatched filter lands in the empty
                // branch.
                val draws = NativeLotteryData.latest(payload).let { draws ->
                    val filter = gameFilter
                    if (filter == null) draws else draws.filter { it.game == filter }
                }
                // In the empty case the undated banner stays above the message.
                content.removeView(loading)
                if (draws.isEmpty()) {
                    content.addView(messageView("暂无开奖数据"))
                } else {
                    // Clears the undated banner too, because it is rebuilt below with the newest
                    // date.
                    content.removeAllViews()
                    // Dates compare as plain strings, which follows chronological order only for
                    // the fixed-width ISO form drawBanner parses. Blank dates are skipped; if none
                    // remain, the banner shows its generic line.
                    val latestDate = draws.map { it.date }.filter(String::isNotBlank).maxOrNull()
                    content.addView(drawBanner(detail, latestDate ?: ""))
                    val panel = LinearLayout(this@NativeLotteryActivity).apply {
                        tag = "draw-poster-panel"
                        orientation = LinearLayout.VERTICAL
                        setPadding(dp(12), dp(4), dp(12), dp(18))
                        background = GradientDrawable().apply {
                            setColor(Color.WHITE)
                            cornerRadius = dp(20).toFloat()
                        }
                    }
                    // A divider goes before every card but the first, so n draws give n − 1
                    // dividers.
                    draws.forEachIndexed { index, draw ->
                        if (index > 0) panel.addView(View(this@NativeLotteryActivity).apply {
                            tag = "draw-divider"
                            setBackgroundColor(0xFFD1D1D1.toInt())
                        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
                        // Card creation can throw on a bad logo asset. That lands in the generic
                        // catch below and replaces the list with an error.
                        panel.addView(drawCard(draw, detail))
                    }
                    panel.addView(TextView(this@NativeLotteryActivity).apply {
                        text = "开奖结果仅供参考，以官方公布为准"
                        textSize = 12f
                        gravity = Gravity.CENTER
                        setTextColor(0xFF555555.toInt())
                        setPadding(0, dp(10), 0, dp(8))
                    })
                    // Uses the first draw carrying a non-blank updatedAt; if none has one, the
                    // line is omitted.
                    draws.firstNotNullOfOrNull { it.updatedAt.takeIf(String::isNotBlank) }?.let {
                        panel.addView(updatedAtView(it))
                    }
                    content.addView(panel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    content.addView(TextView(this@NativeLotteryActivity).apply {
                        text = "点击彩种查看近20期 · 彩枢汇"
                        textSize = 12f
                        gravity = Gravity.CENTER
                        setTextColor(0xFFFFEAC2.toInt())
                        setPadding(0, dp(16), 0, 0)
                    })
                }
            } catch (error: NativeApiException) {
                // Errors from a superseded load are dropped just like stale results.
                // NativeApiException brings its own error state, while anything else is wrapped as
                // UNKNOWN with its message or a fallback text.
                if (taskSession.isCurrent(generation)) {
                    showError(error.error, "重新读取", ::showLatest)
                }
            } catch (error: Exception) {
                if (taskSession.isCurrent(generation)) {
                    showError(
                        NativeErrorState(NativeErrorKind.UNKNOWN, "UNKNOWN", error.message ?: "开奖数据读取失败"),
                        "重试",
                        ::showLatest,
                    )
                }
            }
        }
    }

    /**
     * `route` is set before anything else because applyDrawAppearance, loadingView and messageView
     * all read it for their colors.
     */
    private fun showHistory(game: NativeDrawSummary) {
        route = ROUTE_HISTORY
        applyDrawAppearance()
        currentGame = game
        title.text = "${game.name}历史"
        content.removeAllViews()
        val loading = loadingView("正在读取${game.name}近期开奖")
        content.addView(loading)
        val generation = taskSession.begin()
        scope.launch {
            try {
                // The game id goes into the path unchanged.
                val payload = api.request("/api/lottery/history/${game.game}")
                // A newer request has replaced this one; drop the stale result.
                if (!taskSession.isCurrent(generation)) return@launch
                val rows = NativeLotteryData.history(payload)
                content.removeView(loading)
                if (rows.isEmpty()) {
                    content.addView(messageView("暂无历史数据"))
                } else {
                    // The payload-level update time, when non-blank, is placed above the rows.
                    NativeLotteryData.updatedAt(payload).takeIf { it.isNotBlank() }?.let { value ->
                        content.addView(updatedAtView(value))
                    }
                    // The last parsed row is shown first and is the only one highlighted as
                    // latest, with bold text and the wash background.
                    rows.asReversed().forEachIndexed { index, row ->
                        content.addView(historyRow(row, index == 0, game.game))
                    }
                }
            } catch (error: NativeApiException) {
                if (taskSession.isCurrent(generation)) {
                    // The retry closure captures this same game, so retrying reloads it even if
                    // currentGame later changes.
                    showError(error.error, "重试") { showHistory(game) }
                }
            } catch (error: Exception) {
                if (taskSession.isCurrent(generation)) {
                    showError(
                        NativeErrorState(NativeErrorKind.UNKNOWN, "UNKNOWN", error.message ?: "历史数据读取失败"),
                        "重试",
                    ) { showHistory(game) }
                }
            }
        }
    }

    /**
     * One horizontal card: an optional logo, then a column with heading, date and numbers. Tapping
     * anywhere on the card opens that game's history.
     */
    private fun drawCard(game: NativeDrawSummary, detail: Boolean): View {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            tag = "draw-card-${game.game}"
            gravity = Gravity.TOP
            setPadding(0, dp(24), 0, dp(24))
            background = RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x18C50000),
                null,
                GradientDrawable().apply { setColor(Color.WHITE) },
            )
            isFocusable = true
            contentDescription = "${game.name} 第${game.period}期，点击查看近20期"
            setOnClickListener { showHistory(game) }
        }
        // Only these six ids have bundled logos. Any other game gets no icon, and the text column
        // takes the full width.
        val logoAsset = when (game.game) {
            "kl8", "pl3", "pl5", "fc3d" -> "lottery-logos/${game.game}-official.png"
            "dlt", "ssq" -> "lottery-logos/${game.game}-official.svg"
            else -> null
        }
        if (logoAsset != null) {
            val icon = ImageView(this).apply {
                setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageDrawable(if (logoAsset.endsWith(".svg")) {
                    // SVG assets are rendered through AndroidSVG into a Picture. PNGs are decoded
                    // from the asset stream, and a null decode throws with the asset name.
                    PictureDrawable(SVG.getFromAsset(assets, logoAsset).renderToPicture())
                } else {
                    assets.open(logoAsset).use {
                        requireNotNull(Drawable.createFromStream(it, logoAsset)) { "彩种图标读取失败：$logoAsset" }
                    }
                })
                // The software layer lets the Picture-backed drawable render on
                // hardware-accelerated windows, where drawing a Picture is not supported on older
                // Android versions.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                tag = "draw-logo"
            }
            row.addView(icon, LinearLayout.LayoutParams(dp(48), dp(54)).apply {
                marginEnd = dp(12)
                topMargin = dp(6)
            })
        }
        val main = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val heading = NativeDrawHeadingView(this).apply {
            addView(TextView(this@NativeLotteryActivity).apply {
                text = "${game.name} ${game.period}期"
                textSize = 15f
                setTextColor(0xFF333333.toInt())
                tag = "draw-game-heading"
            })
            addView(TextView(this@NativeLotteryActivity).apply {
                text = when (game.game) {
                    "ssq" -> "每周二、四、日开奖"
                    "dlt" -> "每周一、三、六开奖"
                    "kl8", "pl3", "pl5", "fc3d" -> "每天开奖"
                    else -> "开奖计划未提供"
                }
                textSize = 11f
                setTextColor(0xFF666666.toInt())
                gravity = Gravity.END
                setPadding(dp(5), 0, 0, 0)
            })
        }
        main.addView(heading, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        main.addView(TextView(this).apply {
            text = game.date
            textSize = 11f
            setTextColor(0xFF777777.toInt())
            setPadding(0, dp(3), 0, dp(8))
        })
        // For ssq and dlt the count comes from the size of the red or front zone, defaulting to 6
        // or 5 if that zone is absent; an ssq draw with six red values passes 6. Every other game
        // passes Int.MAX_VALUE.
        val redCount = when (game.game) {
            "ssq" -> game.zones["red"]?.size ?: 6
            "dlt" -> game.zones["front"]?.size ?: 5
            else -> Int.MAX_VALUE
        }
        // The dark color overrides messageView's white, which would be unreadable on the card's
        // white background.
        val numberView = if (game.values.isEmpty()) messageView("号码缺失").apply {
            setTextColor(0xFF333333.toInt())
        } else NativeDrawNumbersView(this, game.values, game.game, "main", true, redCount)
        main.addView(numberView)
        row.addView(main, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Setting the card's own layout params lets the panel add it without params and still get
        // full width.
        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return row
    }

    /**
     * A blank date gives the generic line. Otherwise it parses an ISO local date and formats it
     * with a Chinese weekday via Locale.CHINA. A parse failure shows the raw value in an error
     * text instead of throwing.
     */
    private fun drawBanner(detail: Boolean, date: String = ""): View {
        val dateText = when {
            date.isBlank() -> "各彩种最新一期"
            else -> try {
                LocalDate.parse(date).format(DateTimeFormatter.ofPattern("yyyy年M月d日 EEEE", Locale.CHINA))
            } catch (e: DateTimeParseException) {
                "开奖日期格式错误：$date"
            }
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(6), 0, dp(20))
            addView(TextView(this@NativeLotteryActivity).apply {
                text = "彩枢汇 · 开奖速报"
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFF8C1608.toInt())
                gravity = Gravity.CENTER
                background = NativeDrawRibbon()
                // Tilts the ribbon label slightly counter-clockwise.
                rotation = -3f
                setPadding(dp(24), 0, dp(24), dp(3))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)))
            addView(TextView(this@NativeLotteryActivity).apply {
                text = "开奖结果"
                tag = "draw-poster-title"
                textSize = 40f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFFFFEDB0.toInt())
                setShadowLayer(dp(2).toFloat(), dp(2).toFloat(), dp(3).toFloat(), 0xFF823207.toInt())
                gravity = Gravity.CENTER
                setPadding(0, dp(7), 0, dp(9))
            })
            addView(TextView(this@NativeLotteryActivity).apply {
                text = dateText
                tag = "draw-poster-date"
                textSize = 17f
                gravity = Gravity.CENTER
                setTextColor(0xFFFFF4D7.toInt())
            })
        }.also { it.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
    }

    /**
     * The period label is never blank, so the filter only drops a blank date. Example: with no
     * date the header reads just "第…期".
     */
    private fun historyRow(row: NativeDrawRow, latest: Boolean, game: String): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor { if (latest) AppColors.wash else AppColors.panel }
            setPadding(dp(12), dp(10), dp(12), dp(10))
            addView(TextView(this@NativeLotteryActivity).apply {
                text = listOf("第${row.period}期", row.date).filter(String::isNotBlank).joinToString(" · ")
                textSize = 13f
                typeface = if (latest) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                appTextColor { AppColors.text }
            })
            addView(numbersView(row.values, row.zones, game))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(1)
            }
        }

    /**
     * Without zones, all values go into one row under the generic label. With zones, each zone
     * gets its own labelled row, except "main", which is unlabelled.
     */
    private fun numbersView(values: List<String>, zones: Map<String, List<String>>, game: String): View {
        if (zones.isEmpty()) return numberRow(values, game, "开奖号码")
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val priority = when (game) {
                "ssq" -> listOf("red", "blue")
                "dlt" -> listOf("front", "back")
                else -> listOf("main")
            }
            // Known zones first in their fixed order, then any other zones alphabetically.
            val orderedKeys = priority.filter(zones::containsKey) + zones.keys.filterNot(priority::contains).sorted()
            orderedKeys.forEach { zone ->
                val zoneValues = zones.getValue(zone)
                if (zone != "main") addView(TextView(this@NativeLotteryActivity).apply {
                    text = zoneLabel(game, zone)
                    textSize = 12f
                    appTextColor { AppColors.muted }
                    setPadding(0, dp(4), 0, dp(3))
                })
                addView(numberRow(zoneValues, game, zone))
            }
        }
    }

    /**
     * Labels are specific to ssq and dlt, and an unknown zone shows its raw key.
     */
    private fun zoneLabel(game: String, zone: String): String =
        when {
            game == "ssq" && zone == "red" -> "红球"
            game == "ssq" && zone == "blue" -> "蓝球"
            game == "dlt" && zone == "front" -> "前区"
            game == "dlt" && zone == "back" -> "后区"
            zone == "main" -> "开奖号码"
            else -> zone
        }

    /**
     * Parses an offset timestamp and converts it to Asia/Shanghai before formatting. Example:
     * 00:30 at offset Z displays as 08:30. An unparseable value is shown raw inside an error text.
     */
    private fun updatedAtView(value: String): View = TextView(this).apply {
        text = try {
            val time = OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
            "更新于 ${DateTimeFormatter.ofPattern("MM-dd HH:mm").format(time)}（北京时间）"
        } catch (e: DateTimeParseException) {
            "数据更新时间格式错误：$value"
        }
        textSize = 12f
        setTextColor(0xFF666666.toInt())
        gravity = Gravity.CENTER
        setPadding(0, 0, 0, dp(4))
    }

    /**
     * An empty list shows a text message in place of the number view.
     */
    private fun numberRow(values: List<String>, game: String, zone: String): View =
        if (values.isEmpty()) messageView("号码缺失")
        else NativeDrawNumbersView(this, values, game, zone)

    /**
     * Its text color follows `route` at the moment it is created, so callers must set the route
     * first.
     */
    private fun loadingView(text: String): View = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(ProgressBar(this@NativeLotteryActivity).apply { isIndeterminate = true })
        addView(TextView(this@NativeLotteryActivity).apply {
            this.text = text
            textSize = 14f
            appTextColor { if (route == ROUTE_HISTORY) AppColors.muted else Color.WHITE }
            setPadding(dp(10), 0, 0, 0)
        })
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64))
    }

    /**
     * Replaces everything in `content`, banner included, with the message, the error kind and a
     * retry button. UNAUTHORIZED errors also raise a login toast.
     */
    private fun showError(error: NativeErrorState, action: String, retry: () -> Unit) {
        content.removeAllViews()
        content.addView(messageView("${error.message}\n错误类型：${error.kind}"))
        content.addView(Button(this).apply {
            appControlTheme()
            text = action
            setOnClickListener { retry() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
        if (error.kind == NativeErrorKind.UNAUTHORIZED) Toast.makeText(this, "请先完成登录", Toast.LENGTH_LONG).show()
    }

    /**
     * Full-width params are set here so callers can add it without their own.
     */
    private fun messageView(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 14f
        appTextColor { if (route == ROUTE_HISTORY) AppColors.muted else Color.WHITE }
        gravity = Gravity.CENTER
        setPadding(dp(12), dp(22), dp(12), dp(22))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Rounds to the nearest pixel. Example: at density 2.625, dp(52) gives 136.5 + 0.5, which
     * truncates to 137.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The extra keys stay private; callers build intents only through the helpers below.
     */
    companion object {
        private const val EXTRA_ROUTE = "native_lottery_route"
        private const val EXTRA_GAME_FILTER = "native_lottery_game_filter"
        private const val EXTRA_GAME = "native_lottery_game"
        private const val EXTRA_GAME_NAME = "native_lottery_game_name"
        private const val ROUTE_LATEST = "latest"
        private const val ROUTE_DETAIL = "draw-detail"
        private const val ROUTE_HISTORY = "history"

        // Only these two feature keys are handled by this screen.
        @JvmStatic
        fun supportsFeature(featureKey: String): Boolean =
            featureKey == "draw" || featureKey == "draw-detail"

        // "draw" maps to the latest route and every other key is stored verbatim. A key that is
        // not ROUTE_DETAIL is treated as latest once showLatest runs.
        @JvmStatic
        fun intent(context: Context, featureKey: String): Intent =
            Intent(context, NativeLotteryActivity::class.java)
                .putExtra(EXTRA_ROUTE, if (featureKey == "draw") ROUTE_LATEST else featureKey)

        // Opens the latest list filtered to one game, with the given name used for the title,
        // rather than opening history.
        @JvmStatic
        fun intentForGame(context: Context, game: String, name: String): Intent =
            intent(context, "draw")
                .putExtra(EXTRA_GAME_FILTER, game)
                .putExtra(EXTRA_GAME_NAME, name)
    }
}
