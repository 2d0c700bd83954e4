/*
 * Shows a relation or atlas graphic for one game inside a full-screen activity, with its view
 * settings kept in SharedPreferences under a "game:kind" key. onCreate builds the layout, restores
 * the settings and calls load. load cancels earlier work and takes a new generation token. For
 * atlas it also fetches and checks draw history through NativeApiClient, then asks
 * NativeDesktopGraphicEngine to render; the engine's callback applies the result only if its token
 * is still current. The loading and exporting flags are shared by the menus, sheets, exports and
 * the atlas refresh loop, and stateValid stops settings from being saved after a restore has
 * failed.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appTextColor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class NativeDesktopGraphicActivity : Activity() {
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling its siblings, and
     * Dispatchers.Main lets coroutines touch views directly; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Request token: load increments it and so does onDestroy, and every asynchronous continuation
     * compares its own copy to drop results that are no longer current.
     */
    private var generation = 0
    private var loading = false
    internal var exporting = false
    /**
     * Cleared when stored settings fail to restore, so persist cannot overwrite them until the
     * user clears them or another game restores cleanly.
     */
    private var stateValid = true
    private var resumedOnce = false
    private var refreshJob: Job? = null
    private var game = "fc3d"
    private var kind = "relation"
    private var theme = "hex"
    private var mode = "number"
    private var numbers = "258"
    private var focusKey = ""
    /**
     * Per-theme counters keyed by theme id; changeVariant bumps the current theme's entry, and
     * load sends a copy to the engine.
     */
    private var variants = JSONObject()
    private var rows = JSONArray()
    /**
     * Game whose history is cached in rows; an empty value forces the next atlas load to fetch
     * history again.
     */
    private var rowsGame = ""
    /**
     * JSON text of the rows last drawn; a history refresh compares against it to skip redrawing
     * identical data.
     */
    private var renderedHistory = ""
    private var data: JSONObject? = null
    private var panel: Dialog? = null
    private var quickPopup: PopupWindow? = null
    private val prefs by lazy { getSharedPreferences("native_desktop_graphic", MODE_PRIVATE) }
    private val uiPalette = NativeChartPalette()
    private lateinit var chrome: NativeChartChrome
    private lateinit var title: TextView
    private lateinit var status: TextView
    internal lateinit var busy: ProgressBar
    private lateinit var engine: NativeDesktopGraphicEngine
    private var request: Job? = null
    internal lateinit var graphic: NativeDesktopGraphicView
    private lateinit var annotationUi: NativeGraphicAnnotationUi

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        game = intent.getStringExtra("game") ?: "fc3d";kind = intent.getStringExtra("kind") ?: "relation"
        // An unknown game or kind extra throws here, before any view or the engine exists;
        // onDestroy checks engine initialisation for this reason.
        require(game in NativeDesktopTrendData.games.map { it.first } && kind in setOf("relation", "atlas"))
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.appBackgroundColor { uiPalette.background }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The decor no longer fits system windows (set just before), so the root pads itself by
        // the system-bar insets and passes them on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, i -> val b = i.getInsets(WindowInsetsCompat.Type.systemBars());v.setPadding(b.left, b.top, b.right, b.bottom);i }
        window.statusBarColor = uiPalette.background
        window.navigationBarColor = uiPalette.background
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !uiPalette.dark
            isAppearanceLightNavigationBars = !uiPalette.dark
        }
        // The four callbacks are, in order: finish on back, the game picker, the view picker and
        // the settings sheet.
        chrome = NativeChartChrome(this, { finish() }, { gamePicker() }, { viewPicker() }, { more() })
        title = chrome.viewButton
        root.addView(chrome)
        val content = FrameLayout(this)
        graphic = NativeDesktopGraphicView(this)
        content.addView(graphic, FrameLayout.LayoutParams(-1, -1))
        // The status text doubles as a retry button; for atlas the retry also refetches draw
        // history.
        status =
            TextView(this).apply { gravity = Gravity.CENTER;textSize = 16f;appTextColor { uiPalette.secondary };appBackgroundColor { uiPalette.background };setPadding(dp(16), dp(16), dp(16), dp(16));setOnClickListener { load(refreshHistory = kind == "atlas") } }
        content.addView(status, FrameLayout.LayoutParams(-1, -1))
        busy = ProgressBar(this)
        content.addView(busy, FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER))
        root.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        engine = NativeDesktopGraphicEngine(this)
        annotationUi = NativeGraphicAnnotationUi(this, graphic) { name, body -> showSheet(name, body = body) }
        // Every state change reported by the graphic is written straight to preferences.
        graphic.onStateChanged = { persist() }
        // Tapping a feature node makes it the focus and reloads with it as detailKey, which opens
        // the details sheet after rendering; any other node clears the focus.
        graphic.onNode = { n ->
            if (n.getString("kind") == "feature") {
                focusKey = n.getString("key");load(detailKey = focusKey)
            } else {
                focusKey = "";load()
            }
        }
        // Shows the edge endpoints without their "shape:" prefix and the edge value as a
        // percentage, plus an intersection count when the relation object has one.
        graphic.onEdge = { e ->
            showSheet("包含关系") { box, _ ->
                label(box,
                    "${e.getString("source").removePrefix("shape:")} → ${e.getString("target").removePrefix("shape:")}\n概率：${percent(e.getDouble("value"))}");e.optJSONObject("relation")
                    ?.let { if (it.has("intersection")) label(box, "交集：${it.getInt("intersection")}组") } }
        }
        // Saved instance state wins over preferences; any parse or validation error goes to
        // restoreFailure instead of crashing.
        try {
            restore(saved?.getString("state") ?: prefs.getString("$game:$kind", null));load()
        } catch (e: Exception) {
            restoreFailure(e)
        }
    }

    /**
     * The keys written here must match the ones restore reads, because the same snapshot feeds
     * both preferences and the instance bundle.
     */
    private fun state() = JSONObject().put("theme", theme).put("mode", mode).put("numbers", numbers)
        .put("focusKey", focusKey).put("variants", variants).put("annotations", graphic.annotationState())
        .put("hiddenCategories", JSONArray(graphic.hiddenCategories.toList()))

    private fun persist() {
        if (stateValid) prefs.edit().putString("$game:$kind", state().toString()).apply()
    }

    /**
     * The getters throw on a missing key, and the fields are assigned before the require checks
     * run, so a failed restore can leave them partly set; the retry path in restoreFailure clears
     * them with resetContext. Variant counts must be non-negative and keyed by known theme ids.
     */
    private fun restore(raw: String?) {
        if (raw == null) return
        val saved = JSONObject(raw)
        theme = saved.getString("theme");mode = saved.getString("mode")
        numbers = saved.getString("numbers");focusKey = saved.getString("focusKey")
        variants = saved.getJSONObject("variants")
        require(theme in NativeDesktopGraphicView.themes.map { it.first } && mode in setOf("number", "set")) { "图形设置无效" }
        variants.keys().forEach { require(it in NativeDesktopGraphicView.themes.map { it.first } && variants.getInt(it) >= 0) }
        if (saved.has("annotations")) graphic.restoreAnnotations(saved.getJSONObject("annotations"))
        if (saved.has("hiddenCategories")) {
            val hidden = saved.getJSONArray("hiddenCategories")
            for (i in 0 until hidden.length()) graphic.hiddenCategories.add(hidden.getString(i))
        }
    }

    /**
     * Atlas gets shape, variant and refresh controls, and relation gets mode, numbers and
     * categories. A theme missing from the list shows its raw id, and all controls are disabled
     * while loading or exporting.
     */
    private fun updateTitle() {
        val controls = if (kind == "atlas") listOf(
            NativeChartChrome.Control("shape",
                "图形",
                NativeDesktopGraphicView.themes.firstOrNull { it.first == theme }?.second ?: theme, {
                quick("shape", "图谱形态", NativeDesktopGraphicView.themes, theme) { theme = it;graphic.setTheme(it);updateTitle();persist() }
            }),
            NativeChartChrome.Control("variant", "", "换一幅", { changeVariant() }, false),
            NativeChartChrome.Control("refresh", "", "刷新开奖", { load(refreshHistory = true) }, false),
        ) else listOf(NativeChartChrome.Control("mode",
            "模式",
            if (mode == "set") "号码集合" else "单号码", {
            // Choosing a mode here does not change mode; it opens the input sheet with that mode
            // as a hint, and mode changes only when the user confirms there.
            quick("mode",
                "关系模式",
                listOf("number" to "单号码", "set" to "号码集合"),
                mode) { inputs(it) }
        }), NativeChartChrome.Control("numbers", "号码", numbers, {
            inputs()
        }), NativeChartChrome.Control("categories",
            "分类",
            if (graphic.hiddenCategories.isEmpty()) "全部" else "已筛选", { categories() }))
        chrome.update(game, kind, controls, !loading && !exporting)
    }

    /**
     * detailsOnly keeps the current drawing on screen and only refreshes data and details;
     * refreshHistory forces the atlas history to be fetched again.
     */
    private fun load(detailKey: String = "", detailsOnly: Boolean = false, refreshHistory: Boolean = false) {
        if (exporting) return
        // The previous coroutine and engine job are cancelled, and the token is taken before
        // anything suspends.
        request?.cancel()
        engine.cancel()
        val token = ++generation
        // Reinstalls the normal retry listener, because restoreFailure replaces it with a
        // clear-settings listener.
        status.setOnClickListener { load(refreshHistory = kind == "atlas") }
        panel?.dismiss();quickPopup?.dismiss();loading = true;graphic.isEnabled = false;updateTitle()
        busy.visibility = View.VISIBLE
        if (!detailsOnly) {
            graphic.visibility = View.INVISIBLE;status.text =
                if (kind == "relation") "正在建立理论形态索引…" else "正在生成彩枢图谱…";status.visibility =
                View.VISIBLE
        }
        // The game and the whole payload are captured now, so settings changed while this request
        // runs do not alter it; variants is deep-copied through its JSON text.
        val selectedGame = game;val payload =
            JSONObject().put("game", game).put("kind", kind).put("mode", mode).put("numbers", numbers)
                .put("focusKey", focusKey).put("detailKey", detailKey)
                .put("variants", JSONObject(variants.toString()))
        request = scope.launch {
            try {
                // History is fetched only when forced or when the cache belongs to another game;
                // kind is fixed for the activity, so relation payloads carry whatever rows holds,
                // an empty array unless history was fetched.
                if (kind == "atlas" && (refreshHistory || rowsGame != selectedGame)) {
                    val client = NativeApiClient(this@NativeDesktopGraphicActivity)
                    val response = client.request("/api/lottery/history/$selectedGame")
                    val body = response.json as? JSONObject
                        ?: error("开奖响应不是对象")
                    // Accepts rows either inside a "data" wrapper or at the top level of the
                    // response.
                    val root = body.optJSONObject("data") ?: body
                    val array = root.getJSONArray("rows")
                    val parsed = withContext(Dispatchers.Default) { NativeDesktopTrendData.decodeHistory(response, selectedGame) }
                    // Expected value count per row for each game; the require below rejects the
                    // whole history unless it is non-empty, has as many decoded rows as raw rows,
                    // has no duplicate period and every row has exactly that many integer values.
                    val red = when (selectedGame) {
                        "ssq" -> 7;"dlt" -> 7;"pl5" -> 5;"kl8" -> 20;else -> 3
                    }
                    require(
                        parsed.size == array.length() && parsed.isNotEmpty() &&
                                parsed.map { it.period }.distinct().size == parsed.size &&
                                parsed.all { it.values.size == red && it.values.all { value -> value.toIntOrNull() != null } }) { "图谱开奖历史含无效行" }
                    // A newer load may have started during the network call, so a stale result
                    // stops before touching the cache.
                    if (token != generation) return@launch
                    val normalized = JSONArray(parsed.map { row ->
                        JSONObject().put("period", row.period).put("date", row.date)
                            .put("values", JSONArray(row.values.map { it.toInt() }))
                    })
                    // The refreshed history matches what is already drawn, so the view is restored
                    // and the render is skipped.
                    if (refreshHistory && rowsGame == selectedGame && normalized.toString() == renderedHistory && data != null) {
                        loading = false;busy.visibility = View.GONE;graphic.visibility =
                            View.VISIBLE;graphic.isEnabled = true;status.visibility = View.GONE
                        updateTitle();return@launch
                    }
                    rows = normalized;rowsGame = selectedGame
                }
                // The rows are added only now, after the optional fetch, so the payload always
                // carries the current cache.
                payload.put("rows", rows)
                // The callback can arrive after a newer load or after the activity is closing, so
                // it checks both before changing any view.
                engine.render(payload) { result ->
                    if (token != generation || isDestroyed || isFinishing) return@render;loading =
                        false;busy.visibility = View.GONE;graphic.isEnabled = true
                    result.onSuccess {
                        try {
                            // A result for a different game or kind is treated as a drawing
                            // failure.
                            require(it.getString("game") == selectedGame && it.getString("kind") == kind)
                            // True when a forced refresh returned the same meta period as the
                            // current data; it is passed on to setModel.
                            val refreshed =
                                refreshHistory && data?.optJSONObject("meta")?.optString("period") == it.optJSONObject(
                                    "meta")?.optString("period")
                            data = it;if (!detailsOnly) graphic.setModel(it, theme, refreshed)
                            if (kind == "atlas") renderedHistory = payload.getJSONArray("rows").toString()
                            graphic.visibility = View.VISIBLE;status.visibility = View.GONE;updateTitle();persist()
                            // Node taps pass a detailKey, so their details sheet opens once the
                            // new data is in place.
                            if (detailsOnly || detailKey.isNotBlank()) details()
                        } catch (e: Exception) {
                            failure("图形绘制失败：${e.message}\n点击重试")
                        }
                    }.onFailure {
                        failure("图形加载失败：${it.message}\n点击重试")
                    }
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown so a superseded request is never reported as a failure.
                throw c
            } catch (e: Exception) {
                // Errors are shown only for the current token; older requests fail silently.
                if (token == generation) failure("图形加载失败：${e.message}\n点击重试")
            }
        }
    }

    /**
     * Hides and disables the graphic so it cannot be used while the message shows; the status
     * click listener stays as load left it.
     */
    private fun failure(message: String) {
        loading = false
        busy.visibility = View.GONE
        graphic.isEnabled = false;graphic.visibility = View.INVISIBLE;status.visibility = View.VISIBLE;status.text =
            message;updateTitle()
    }

    /**
     * The replacement click handler deletes this game:kind entry, resets every field to its
     * default and turns persistence back on before reloading.
     */
    private fun restoreFailure(error: Exception) {
        stateValid = false;failure("图形设置读取失败：${error.message}\n点击清除设置并重试")
        status.setOnClickListener {
            prefs.edit().remove("$game:$kind").apply();resetContext();stateValid = true;load()
        }
    }

    /**
     * Refused while loading or exporting; the popup is anchored to the chrome control registered
     * under key.
     */
    private fun <T> quick(
        key: String, name: String, options: List<Pair<T, String>>, current: T, choose: (T) -> Unit,
    ) {
        if (loading || exporting) return
        panel?.dismiss()
        quickPopup?.dismiss()
        quickPopup = NativeChartQuickMenu.show(this, chrome.anchor(key), name, options, current, choose)
    }

    /**
     * Only exporting blocks the game picker, so the game can be switched while a load is running;
     * load then cancels the old request.
     */
    private fun gamePicker() {
        if (exporting) return
        quickPopup?.dismiss()
        quickPopup = NativeChartQuickMenu.show(
            this,
            chrome.gameButton,
            "彩种",
            NativeDesktopTrendData.games,
            game,
        ) { chooseGame(it) }
    }

    private fun viewPicker() {
        if (exporting) return
        quickPopup?.dismiss()
        quickPopup = NativeChartQuickMenu.show(
            this,
            chrome.viewButton,
            "图表类型",
            NativeDesktopTrendData.chartViewsFor(game),
            kind,
        ) { chooseView(it) }
    }

    /**
     * Defaults match the field initialisers; annotations go back to an empty schema-1 state with
     * the default style, and the cached history is dropped.
     */
    private fun resetContext() {
        rows = JSONArray()
        rowsGame = ""
        renderedHistory = ""
        data = null
        focusKey = ""
        variants = JSONObject()
        theme = "hex"
        mode = "number"
        numbers = "258"
        graphic.hiddenCategories.clear()
        graphic.restoreAnnotations(
            JSONObject()
                .put("schema", 1)
                .put("style", NativeDesktopTrendStyle().json())
                .put("scopes", JSONObject()),
        )
    }

    /**
     * The old game is persisted under its own key before game changes; stateValid is set again so
     * the new game's settings can be saved, unless they fail to restore.
     */
    internal fun chooseGame(key: String) {
        if (key == game) return
        persist()
        game = key
        resetContext()
        stateValid = true
        try {
            restore(prefs.getString("$game:$kind", null))
            load()
        } catch (error: Exception) {
            restoreFailure(error)
        }
    }

    /**
     * Partition opens its own activity, relation and atlas open a new instance of this activity,
     * and any other key opens the trend activity; this instance always finishes.
     */
    internal fun chooseView(key: String) {
        if (key == kind) return
        persist()
        startActivity(
            if (key == "partition") {
                NativeKl8PartitionActivity.intent(this)
            } else if (key in setOf("relation", "atlas")) {
                Companion.intent(this, game, key)
            } else {
                NativeDesktopTrendActivity.intentForView(this, game, key)
            },
        )
        finish()
    }

    /**
     * optInt gives 0 for a theme never varied, so the first press stores 1 for it.
     */
    private fun changeVariant() {
        if (loading || exporting) return
        variants.put(theme, variants.optInt(theme) + 1)
        load()
    }

    private fun categories() {
        showSheet("分类图例") { box, _ ->
            data?.getJSONArray("categories")?.let { categories ->
                label(box, "关闭分类会同时隐藏所属节点和连线，核心节点保留。")
                // Starts at index 1, so the first category never gets a toggle.
                for (index in 1 until categories.length()) {
                    val name = categories.getJSONObject(index).getString("name")
                    NativeChartSettingsUi.toggle(
                        box,
                        uiPalette,
                        name,
                        name !in graphic.hiddenCategories,
                    ) { enabled ->
                        graphic.toggleCategory(name, enabled)
                        updateTitle()
                    }
                }
                // Reopens the sheet after clearing so every toggle shows its enabled state again.
                option(box, "显示全部分类") {
                    graphic.hiddenCategories.clear()
                    graphic.invalidate()
                    updateTitle()
                    persist()
                    panel?.dismiss()
                    categories()
                }
            }
        }
    }

    /**
     * Changes game in place and resets only the fields shown. Hidden categories, annotations and
     * cached rows are kept, but rowsGame is cleared, so an atlas load refetches.
     */
    private fun selector() {
        showSheet("切换彩种 / 图表") { box, d ->
            NativeDesktopTrendData.games.forEach { (id, name) ->
                option(box, "${if (id == game) "✓ " else ""}$name") {
                    persist()
                    game = id;rowsGame = "";focusKey = "";variants = JSONObject();theme =
                        "hex";mode = "number";numbers = "258";d.dismiss()
                    try {
                        restore(prefs.getString("$game:$kind", null))
                        load()
                    } catch (e: Exception) {
                        failure("图形设置读取失败：${e.message}")
                    }
                }
            }
            option(box, "综合走势图") {
                d.dismiss()
                startActivity(NativeDesktopTrendActivity.intent(this@NativeDesktopGraphicActivity,
                    "chart-$game"))
                finish()
            }
            listOf("relation" to "概率关系图", "atlas" to "彩枢图谱").forEach { (id, name) ->
                option(box, name) {
                    persist()
                    d.dismiss()
                    startActivity(Companion.intent(this@NativeDesktopGraphicActivity, game, id));finish()
                }
            }
        }
    }

    /**
     * The tab list depends on kind; showSheet sorts every option added here into a tab by its
     * text.
     */
    private fun more() {
        showSheet("图表设置", if (kind == "atlas") listOf("图形",
            "视图",
            "标注",
            "导出") else listOf("关系", "视图", "标注", "导出")) { settings, d ->
            if (kind == "atlas") {
                NativeDesktopGraphicView.themes.forEach { (id, name) ->
                    option(settings, "${if (id == theme) "✓ " else ""}$name") {
                        theme = id;graphic.setTheme(id);updateTitle();persist();d.dismiss()
                    }
                }
                option(settings, "换一幅") {
                    d.dismiss();changeVariant()
                }
                option(settings, "刷新开奖历史") {
                    d.dismiss();load(refreshHistory = true)
                }
                option(settings, "一键复制五图") {
                    d.dismiss();export("copy", true)
                }
            } else {
                option(settings, "单号码中心 / 号码集合") { inputs() }
                option(settings, "粘贴号码") {
                    // Takes the first clipboard item as text. A blank result opens the manual
                    // input sheet; otherwise the text becomes the number set, unparsed.
                    val text =
                        getSystemService(ClipboardManager::class.java)!!.primaryClip?.takeIf { it.itemCount > 0 }
                            ?.getItemAt(0)?.coerceToText(this@NativeDesktopGraphicActivity)
                            ?.toString()
                    if (text.isNullOrBlank()) {
                        notice("剪贴板没有号码")
                        inputs()
                    } else {
                        numbers = text
                        mode = "set"
                        focusKey = ""
                        d.dismiss()
                        load()
                    }
                }
                option(settings, "关系核心详情") { details() }
                option(settings, "分类图例") { categories() }
                option(settings, "恢复号码核心") {
                    focusKey = ""
                    d.dismiss()
                    load()
                }
            }
            option(settings, "放大") {
                graphic.changeZoom(1.25f)
                d.dismiss()
            }
            option(settings, "缩小") {
                graphic.changeZoom(0.8f)
                d.dismiss()
            }
            option(settings, "重置视图") {
                graphic.reset()
                d.dismiss()
            }
            option(settings, "关联功能") {
                showSheet("关联功能") { rows, dialog ->
                    NativeChartRelatedFeatures.items(this, game).forEach { (name, i) ->
                        option(rows, name) {
                            dialog.dismiss()
                            startActivity(i)
                        }
                    }
                }
            }
            // first throws if the graphic's drawing mode is not a registered mark type.
            val mark = NativeDesktopTrendMark.types.first { it.first == graphic.drawingMode }
            option(settings, "划线工具：${mark.second}") { annotationUi.tools() }
            option(settings, "标注样式") { annotationUi.styles() }
            option(settings, "完成多点线") {
                graphic.finishPolyline();d.dismiss()
            }
            option(settings, "撤销上一步") {
                graphic.undo();d.dismiss()
            }
            option(settings, "清除标注") {
                graphic.clearMarks();d.dismiss()
            }
            option(settings, "复制图片") {
                d.dismiss()
                export("copy")
            }
            option(settings, "分享图片") {
                d.dismiss();export("share")
            }
        }
    }

    /**
     * preferred only changes the hint line; the mode actually used is decided by which button the
     * user presses.
     */
    private fun inputs(preferred: String? = null) {
        showSheet("关系号码输入") { box, d ->
            label(box, "单号码不足位数自动补零；集合支持逗号、空格或换行，自动去重。")
            preferred?.let {
                label(box,
                    "选择${if (it == "number") "单号码中心" else "号码集合"}确认后应用；关闭保持当前设置。")
            }
            val input = EditText(this@NativeDesktopGraphicActivity).apply {
                setText(numbers);hint = "258,259,268";minLines = 2
            };box.addView(input)
            option(box, "单号码中心") {
                // Keeps digits only and cuts to the game's length: "2 5 8 9" becomes "258", or
                // "2589" for pl5.
                numbers = input.text.filter(Char::isDigit).take(if (game == "pl5") 5 else 3)
                    .toString();mode = "number";focusKey = "";d.dismiss()
                load()
            }
            option(box, "号码集合") {
                // The set is stored as typed, without splitting or removing duplicates here.
                numbers = input.text.toString()
                mode = "set";focusKey = "";d.dismiss()
                load()
            }
        }
    }

    /**
     * Quietly shows an empty sheet when no data has loaded; each row button makes its feature the
     * focus and reloads.
     */
    private fun details() {
        showSheet("概率关系详情") { box, d ->
            val value = data ?: return@showSheet
            val details = value.getJSONObject("details")
            label(box,
                "${details.getString("title")}\n${details.getString("subtitle")}\n当前号码 ${value.getJSONArray("numbers").length()}组 · 理论全集 ${value.getInt("size")}组")
            label(box, "形态 / 交集 / P(形态|核心) / P(核心|形态) / 当前集合\n点击形态将其设为核心。")
            details.getJSONArray("rows").let { list ->
                for (index in 0 until list.length()) {
                    val row = list.getJSONObject(index)
                    val feature = row.getJSONObject("feature")
                    button("${feature.getString("name")} · ${row.getInt("intersection")}组\n${percent(row.getDouble("conditional"))} / ${percent(row.getDouble("reverse"))} / ${percent(row.getDouble("selected"))}") {
                        focusKey = feature.getString("key")
                        d.dismiss()
                        load()
                    }.apply {
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL;textSize =
                            14f
                    }.also { box.addView(it, LinearLayout.LayoutParams(-1, dp(72))) }
                }
            }
            label(box, "理论概率使用电脑版理论全集；历史开奖号码不参与本图。")
        }
    }

    private fun export(mode: String, all: Boolean = false) {
        // Also requires the graphic to be enabled, which is false while a load or a failure
        // message is showing.
        if (loading || exporting || data == null || !graphic.isEnabled) return
        // Set before the coroutine starts, so load, showSheet and the refresh loop are blocked at
        // once.
        exporting = true
        graphic.isEnabled = false;busy.visibility = View.VISIBLE
        scope.launch {
            exportImage(all, mode)
        }
    }

    /**
     * The finally block re-enables the graphic only if no load started meanwhile; the result flag
     * is reported only for the five-image copy.
     */
    private suspend fun exportImage(all: Boolean, mode: String) {
        try {
            val result = if (all) {
                graphic.copyRelationImages()
            } else {
                val bitmap = graphic.image()
                if (mode == "share") NativeDesktopExport.share(this@NativeDesktopGraphicActivity,
                    bitmap) else NativeDesktopExport.copy(this@NativeDesktopGraphicActivity, bitmap)
            }
            withContext(Dispatchers.Main) {
                notice(if (all) if (result) "已复制五张图" else "五张图复制失败"
                else "已${if (mode == "share") "生成分享图片" else "复制图片"}")
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                notice("导出失败：${e.message}")
            }
        } finally {
            withContext(Dispatchers.Main) {
                exporting = false
                graphic.isEnabled = !loading
                busy.visibility = View.GONE
                updateTitle()
            }
        }
    }

    private fun showSheet(
        name: String, tabs: List<String> = emptyList(), body: (LinearLayout, Dialog) -> Unit,
    ) {
        // The game/view selector sheet is the only sheet allowed during a load.
        if (exporting || (loading && name != "切换彩种 / 图表")) {
            notice(if (exporting) "正在导出，请稍候" else "正在加载，请稍候");return
        }
        panel?.dismiss()
        quickPopup?.dismiss()
        panel = NativeChartSettingsUi.show(this,
            uiPalette,
            name,
            if (tabs.isEmpty()) "" else "${
                NativeDesktopTrendData.games.first { it.first == game }.second
            } · ${if (kind == "atlas") "彩枢图谱" else "概率关系图"}",
            tabs) { groups, dialog ->
            val settings = if (tabs.isEmpty()) groups.single() else LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
            }
            // With tabs, body fills a scratch layout, and each child is then moved into a tab
            // group chosen by its contentDescription; without tabs, exactly one group must exist.
            body(settings, dialog)
            if (tabs.isNotEmpty()) {
                val controls = (0 until settings.childCount).map { settings.getChildAt(it) }
                settings.removeAllViews()
                // Zoom and reset go to tab 1, drawing tools to tab 2, copy and share to tab 3, and
                // content items and theme names, with or without a check mark, to tab 0. A child
                // without a description or with unlisted text throws, so any new option in more
                // must be added here.
                controls.forEach { view ->
                    groups[
                        when (val text = requireNotNull(view.contentDescription).toString()) {
                            "放大", "缩小", "重置视图" -> 1
                            "换一幅", "刷新开奖历史", "分类图例", "关联功能", "单号码中心 / 号码集合",
                            "粘贴号码", "关系核心详情", "恢复号码核心",
                                -> 0
                            else -> when {
                                text.contains("复制") || text.contains("分享") -> 3
                                text.startsWith("划线") || text.startsWith("标注") || text.startsWith(
                                    "完成多点线",
                                ) || text.startsWith("撤销") || text.startsWith("清除标注") -> 2
                                text.removePrefix("✓ ") in NativeDesktopGraphicView.themes.map { it.second } -> 0
                                else -> error("图形设置项尚未登记分类：$text")
                            }
                        },
                    ].addView(view)
                }
            }
        }
    }

    private fun option(box: LinearLayout, text: String, action: () -> Unit) =
        NativeChartSettingsUi.option(box, uiPalette, text) { action() }

    /**
     * The description defaults to the visible text.
     */
    private fun button(text: String, description: String = text, action: () -> Unit) = Button(
        this,
        null,
        android.R.attr.borderlessButtonStyle,
    ).apply {
        this.text = text
        contentDescription = description
        textSize = 15f
        appTextColor { uiPalette.text }
        appBackground {
            NativeChartSettingsUi.ripple(uiPalette,
                dp(10))
        }
        isAllCaps = false
        minWidth = 0
        minimumWidth = 0
        setPadding(dp(8), 0, dp(8), 0)
        setOnClickListener { action() }
    }

    private fun label(box: LinearLayout, text: String) =
        NativeChartSettingsUi.label(box, uiPalette, text)

    internal fun notice(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    /**
     * Rounds to the nearest pixel: dp(10) at density 2.625 is 26.25 + 0.5 = 26.75, truncated to
     * 26.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()
    /**
     * Takes a fraction: 0.5 becomes "50.00%".
     */
    private fun percent(value: Double) = "%.2f%%".format(value * 100.0)
    /**
     * This bundle copy is what onCreate prefers over preferences when the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState);outState.putString("state",
            state().toString());persist()
    }

    /**
     * The first resume is skipped because onCreate already started a load; later resumes refresh
     * atlas history unless busy or drawing an annotation.
     */
    override fun onResume() {
        super.onResume();if (resumedOnce && kind == "atlas" && stateValid && !loading && !exporting && !graphic.hasActiveAnnotation) load(
            refreshHistory = true)
        // The previous loop is cancelled first, so only one runs; every 60000 ms it refreshes
        // atlas history unless loading, exporting, annotating or showing a sheet or popup.
        resumedOnce = true;refreshJob?.cancel();refreshJob =
            scope.launch { while (true) { delay(60000);if (kind == "atlas" && stateValid && !loading && !exporting && !graphic.hasActiveAnnotation && panel?.isShowing != true && quickPopup?.isShowing != true) load(refreshHistory = true) } }
    }

    /**
     * Stops the refresh loop while the activity is not in front and saves the current settings.
     */
    override fun onPause() {
        refreshJob?.cancel();quickPopup?.dismiss();super.onPause();persist()
    }

    override fun onDestroy() {
        // Incrementing the token makes any engine callback still pending ignore its result.
        generation++
        panel?.dismiss()
        request?.cancel()
        scope.cancel()
        // The engine is checked for initialisation because onCreate can throw before assigning it.
        if (::engine.isInitialized) engine.destroy();super.onDestroy()
    }

    companion object {
        /**
         * Both extras are required; onCreate rejects a game or kind outside the supported set.
         */
        fun intent(context: Context, game: String, kind: String) =
            Intent(context, NativeDesktopGraphicActivity::class.java).putExtra("game", game)
                .putExtra("kind", kind)
    }
}
