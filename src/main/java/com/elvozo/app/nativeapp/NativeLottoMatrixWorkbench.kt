/*
 * Runs a per-game lottery rotation-matrix workbench for the games ssq and dlt. Each game has zones
 * whose chosen numbers drive a fetch of matrix options, and one option is chosen per zone before a
 * server calculation produces the tickets. Every change goes through changed and invalidate, which
 * bump revision counters and cancel jobs so that late coroutine results are dropped. refreshPanel
 * then updates the views that panel built, in place, without a full render. beginRender must run
 * before panel and bindBall rebuild views, because the workbench keeps references to the last
 * rendered controls. A separate temperature feature loads draw history, counts how often each
 * number appeared and restyles the bound number balls.
 */
package com.elvozo.app.nativeapp

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.text.TextUtils
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appHintColor
import com.elvozo.app.theme.appTextColor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class NativeLottoMatrixWorkbench(private val ui: Ui, private val scope: CoroutineScope) {
    /**
     * Holds the mutable state of one zone: the chosen numbers in insertion order, the options
     * fetched for the current count and the chosen option. Its revision counter lets a finished
     * fetch tell whether a newer change has superseded it.
     */
    class Zone(val name: String) {
        val numbers = linkedSetOf<Int>()
        var options = emptyList<NativeRotationMatrixOption>()
        var selected: NativeRotationMatrixOption? = null
        var job: Job? = null
        /**
         * Bumped by changed and clear. An options job compares its captured value against this
         * before it writes anything.
         */
        var revision = 0
        var loading = false
        var message = "${name}矩阵"
    }

    /**
     * Holds the state of one game. Zones are keyed by the zone keys from
     * NativeRotationMatrixData.game, so every getValue(zone) call elsewhere depends on those keys.
     */
    class State(val game: String) {
        val zones = NativeRotationMatrixData.game(game).zones.associate { it.key to Zone(it.name) }
        var job: Job? = null
        /**
         * Bumped by invalidate. A calculate job discards its response when this has moved on since
         * launch.
         */
        var revision = 0
        var busy = false
        var message = "两个分区分别选号并设置中几保几"
        var result: JSONObject? = null
        var temperatureJob: Job? = null
        var temperatureLoading = false
        var temperatureLoaded = false
        var temperatureError = ""
        /**
         * Number of history periods used for temperatures. The default of 50 is one of the choices
         * in the dialog.
         */
        var window = 50
        var periods = 0
        /**
         * Maps a zone key to a map from number to its stat. It is empty until a load succeeds and
         * is emptied again on failure.
         */
        var temperatures: Map<String, Map<Int, NativeTemperatureStat>> = emptyMap()
    }

    /**
     * Supplies all host callbacks. The workbench builds its views through these rather than
     * through its own styling. request is a suspend call taking a path, an HTTP method and an
     * optional JSON body.
     */
    class Ui(
        val context: Context,
        val dp: (Int) -> Int,
        val height: Int,
        val card: (String, (LinearLayout) -> Unit) -> View,
        val button: (String, Boolean, () -> Unit) -> Button,
        val dropdown: (String, List<String>, String, (String) -> Unit) -> View,
        val bindDropdown: (View, String, () -> List<String>, () -> String, (String) -> Unit) -> Unit,
        val refreshNumbers: () -> Unit,
        val ticketActions: (Boolean, () -> Unit) -> View,
        val multiplier: () -> Int,
        val copy: (String, String) -> Unit,
        val image: (NativeCalculatorTicket, String) -> Unit,
        val render: () -> Unit,
        val error: (String) -> Unit,
        val request: suspend (String, String, JSONObject?) -> JSONObject
    )
    /**
     * Only these two games exist, so getValue throws for any other game key passed to the public
     * methods.
     */
    internal val states = listOf("ssq", "dlt").associateWith { State(it) }
    /**
     * Keyed only by the selection size, because the options URL depends on nothing else. Entries
     * are therefore shared by every game and zone, and nothing here ever removes them.
     */
    private val optionCache = mutableMapOf<Int, JSONObject>()
    private data class Ball(
        val game: String,
        val zone: String,
        val number: Int,
        val selected: () -> Boolean,
        val button: Button
    )
    /**
     * Refilled by bindBall after beginRender empties it. Temperature and selection refreshes
     * restyle these buttons.
     */
    private val balls = mutableListOf<Ball>()
    private class Parameter(val count: TextView, val choice: TextView)
    private val parameters = mutableMapOf<String, Parameter>()
    private var panelGame = ""
    private var panelInput: Pair<String, EditText>? = null
    private var panelStatus: TextView? = null
    private var calculateKey: Button? = null
    private var resultViews = emptyList<View>()
    private var ticketActions: View? = null
    private var temperatureNote: Pair<String, TextView>? = null

    /**
     * Drops references to the previous render's views, so refreshPanel and refreshTemperature
     * cannot touch detached controls before panel runs again.
     */
    fun beginRender() {
        balls.clear()
        temperatureNote = null
        parameters.clear()
        panelGame = ""
        panelInput = null
        panelStatus = null
        calculateKey = null
        resultViews = emptyList()
        ticketActions = null
    }

    /**
     * Returns the zone's live set rather than a copy, so later toggles show up through the
     * returned reference.
     */
    fun numbers(game: String, zone: String): Set<Int> = states.getValue(game).zones.getValue(zone).numbers

    /**
     * The label also serves as the lookup key when a dropdown choice is mapped back to an option.
     * If two options shared a label, the first one would win.
     */
    private fun optionLabel(option: NativeRotationMatrixOption) =
        "中${option.zj}保${option.bj} · ${NativeRotationMatrixData.formatCount(option.countText)}注" +
            if (option.full) "（全组合）" else "（旋转）"

    /**
     * Cancels any running calculation and clears its result. The revision bump also makes a
     * calculation that is already past cancellation drop its response.
     */
    private fun invalidate(state: State) {
        state.revision += 1
        state.job?.cancel()
        state.busy = false
        state.result = null
        state.message = "选号或参数已变更，请重新计算"
    }

    /**
     * Flips membership of the number: add returns false when the number is already present, so it
     * is removed instead. An out-of-range number throws IllegalArgumentException before any state
     * changes.
     */
    fun toggle(game: String, zone: String, number: Int) {
        val zoneRule = NativeRotationMatrixData.game(game).zones.single { it.key == zone }
        require(number in zoneRule.minimum..zoneRule.maximum)
        val state = states.getValue(game)
        val target = state.zones.getValue(zone)
        if (!target.numbers.add(number)) target.numbers.remove(number)
        changed(game, zone)
    }

    private fun changed(game: String, key: String) {
        val state = states.getValue(game)
        val zone = state.zones.getValue(key)
        // Any change to a zone invalidates the whole game's result, because the calculation covers
        // both zones.
        invalidate(state)
        zone.revision += 1
        zone.job?.cancel()
        val definition = NativeRotationMatrixData.game(game).zones.single { it.key == key }
        // With fewer numbers than the zone's pick no matrix exists, so no request is made. For
        // example, with pick 6 and 4 numbers, options are cleared and the message reports 4.
        if (zone.numbers.size < definition.pick) {
            zone.options = emptyList()
            zone.selected = null
            zone.loading = false
            zone.message = "${definition.name}至少选${definition.pick}码，当前${zone.numbers.size}码"
            refreshPanel(game)
            return
        }
        // Responses that arrive after a newer change are dropped by comparing revisions.
        val request = zone.revision
        // Captured now so the cache key matches the selection that triggered this fetch.
        val size = zone.numbers.size
        zone.loading = true
        zone.message = "正在读取矩阵选项…"
        refreshPanel(game)
        zone.job = scope.launch {
            try {
                // This short wait lets rapid toggles debounce. Each new change cancels this job
                // while it is still waiting, so only the last change actually requests options.
                delay(180)
                val response = optionCache[size] ?: ui.request(
                    "/api/rotation-matrix/options?m=$size", "GET", null
                ).also { NativeLottoMatrixData.options(it, definition.pick); optionCache[size] = it }
                if (request != zone.revision) return@launch
                zone.options = NativeLottoMatrixData.options(response, definition.pick)
                // Keeps the previous choice when the new list has an option with the same zj and
                // bj. Otherwise it falls back to the first option, or to null if the list is
                // empty.
                zone.selected = zone.selected?.let { old ->
                    zone.options.firstOrNull { it.zj == old.zj && it.bj == old.bj }
                } ?: zone.options.firstOrNull()
                zone.message = if (zone.options.isEmpty()) "当前选码数量暂无可用矩阵"
                else "${zone.numbers.size}码 · ${zone.options.size}种矩阵"
            } catch (error: Exception) {
                // Cancellation is rethrown so that a superseded job stops quietly instead of
                // showing an error.
                if (error is CancellationException) throw error
                if (request != zone.revision) return@launch
                zone.options = emptyList()
                zone.selected = null
                zone.message = "读取失败：${error.message} · 点击重试"
                ui.error(zone.message)
            }
            // Only the newest request clears loading. A stale job leaves the flags to the change
            // that replaced it.
            if (request == zone.revision) {
                zone.loading = false
                refreshPanel(game)
            }
        }
    }

    /**
     * Validates first: no zone may be loading, and payload receives only selections that are still
     * present in their zone's option list. Any failure is shown through ui.error, and nothing
     * launches.
     */
    fun calculate(game: String) {
        val state = states.getValue(game)
        // Guards against starting a second calculation while one is running.
        if (state.busy) return
        val payload = try {
            require(state.zones.values.none { it.loading }) { "矩阵选项读取中，请稍候" }
            NativeLottoMatrixData.payload(
                game, state.zones.mapValues { it.value.numbers },
                state.zones.mapNotNull { (key, zone) ->
                    zone.selected?.takeIf { it in zone.options }?.let { key to it }
                }.toMap()
            )
        } catch (error: Exception) {
            ui.error(error.message ?: "请完成两个分区选号")
            return
        }
        // invalidate bumps this revision on any edit, so a response for an outdated selection is
        // thrown away after parsing.
        val request = state.revision
        state.busy = true
        state.result = null
        state.message = "正在计算并验证分区矩阵…"
        ui.render()
        state.job = scope.launch {
            try {
                val response = ui.request("/api/rotation-matrix/calculate-lottery", "POST", payload)
                // Result parsing runs on the Default dispatcher to keep it off the caller's
                // thread.
                val prepared = withContext(Dispatchers.Default) { NativeLottoMatrixData.result(response, game) }
                if (request != state.revision) return@launch
                state.result = prepared
                state.message = "覆盖验证通过 · ${prepared.getLong("count")}注"
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (request != state.revision) return@launch
                state.message = "计算失败：${error.message}"
            }
            if (request == state.revision) {
                state.busy = false
                ui.render()
            }
        }
    }

    /**
     * Resets every zone and bumps each zone's revision, so options fetches still in flight discard
     * their responses.
     */
    fun clear(game: String) {
        val state = states.getValue(game)
        invalidate(state)
        state.zones.values.forEach {
            it.revision += 1
            it.job?.cancel()
            it.numbers.clear()
            it.options = emptyList()
            it.selected = null
            it.loading = false
            it.message = "${it.name}矩阵"
        }
        state.message = "两个分区分别选号并设置中几保几"
    }

    /**
     * Builds the small text view used for counts, status lines and results throughout the panel.
     */
    private fun note(value: String): TextView = TextView(ui.context).apply {
        text = value
        textSize = 13f
        includeFontPadding = false
        appTextColor { AppColors.text }
        setPadding(0, ui.dp(2), 0, ui.dp(2))
    }

    /**
     * Builds the card for one game. It records the created views in the workbench fields so that
     * refreshPanel can patch them later, and only the activeZone gets the text input.
     */
    fun panel(game: String, activeZone: String): View {
        val definition = NativeRotationMatrixData.game(game)
        return ui.card("${definition.name}旋转矩阵") { body ->
            val state = states.getValue(game)
            val active = definition.zones.single { it.key == activeZone }
            // Marks this game as the one shown, which refreshPanel checks before updating any
            // views.
            panelGame = game
            val input = EditText(ui.context).apply {
                hint = "输入或粘贴${active.name}矩阵号码"
                contentDescription = "输入${active.name}矩阵号码"
                setText(NativeRotationMatrixData.formatNumbers(numbers(game, activeZone)))
                textSize = 16f
                isSingleLine = true
                inputType = InputType.TYPE_CLASS_NUMBER
                keyListener = DigitsKeyListener.getInstance("0123456789 ,，-\n")
                appTextColor { AppColors.text }
                appHintColor { AppColors.muted }
            }
            panelInput = activeZone to input
            val intake = LinearLayout(ui.context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(input, LinearLayout.LayoutParams(0, ui.height, 1f))
                addView(ui.button("设置", false) {
                    val text = input.text.toString()
                    val parsed = NativeRotationMatrixData.parseNumbers(text, active)
                    // Applies parsed numbers only if the text holds nothing but digits, commas,
                    // whitespace and hyphens, and every digit run lies inside the zone's range.
                    // With a range of 1 to 33, for example, "3,34" is rejected because of 34.
                    val valid = !text.contains(Regex("[^0-9,，\\s-]")) &&
                        Regex("\\d+").findAll(text).all { match ->
                            match.value.toIntOrNull()?.let { it in active.minimum..active.maximum } == true
                        }
                    if (valid) {
                        state.zones.getValue(activeZone).let { zone ->
                            zone.numbers.clear()
                            zone.numbers.addAll(parsed)
                        }
                        // Goes through changed so that the new numbers trigger an options fetch
                        // and invalidate any result.
                        changed(game, activeZone)
                    } else ui.error("${active.name}号码范围${active.minimum}—${active.maximum}，请检查输入")
                }, LinearLayout.LayoutParams(ui.dp(64), ui.height))
            }
            body.addView(intake)
            definition.zones.forEach { zone ->
                val current = state.zones.getValue(zone.key)
                val row = LinearLayout(ui.context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    contentDescription = "${zone.name}矩阵参数"
                }
                val count = note("${zone.name}选${zone.pick}\n已选${current.numbers.size}码")
                row.addView(count, LinearLayout.LayoutParams(ui.dp(88), ui.height))
                val label = "${zone.name}中几保几"
                // Created with a no-op callback; bindDropdown below supplies the real items and
                // selection handling. The view is kept as a TextView so refreshPanel can rewrite
                // its label.
                val choice = ui.dropdown(
                    label, emptyList(), current.selected?.let(::optionLabel) ?: label
                ) { } as TextView
                ui.bindDropdown(choice, "${zone.name}中几保几",
                    {
                        when {
                            // Opening the dropdown during a fetch shows an error instead of a
                            // list. With no options, it re-runs changed, which acts as the retry
                            // after a failed read.
                            current.loading -> { ui.error("矩阵条件读取中，请稍候"); emptyList() }
                            current.options.isEmpty() -> { changed(game, zone.key); emptyList() }
                            else -> current.options.map(::optionLabel)
                        }
                    }, { current.selected?.let(::optionLabel).orEmpty() },
                    { selected ->
                        current.selected = current.options.first { optionLabel(it) == selected }
                        // A new option changes the matrix, so any existing result is discarded.
                        invalidate(state)
                        refreshPanel(game)
                    })
                parameters[zone.key] = Parameter(count, choice)
                row.addView(choice, LinearLayout.LayoutParams(0, ui.height, 1f))
                body.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(2) })
            }
            panelStatus = note(state.message).apply {
                contentDescription = "旋转矩阵状态"
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            body.addView(panelStatus, LinearLayout.LayoutParams(-1, ui.dp(24)))
            calculateKey = ui.button(
                if (state.busy) "计算验证中…" else "计算矩阵", true
            ) { calculate(game) }.also {
                it.contentDescription = "计算分区旋转矩阵"
                // Enabled only when nothing is busy and every zone has a selected option that is
                // still in its current option list. refreshPanel applies the same rule.
                it.isEnabled = !state.busy && state.zones.values.all { zone ->
                    !zone.loading && zone.selected?.let(zone.options::contains) == true
                }
            }
            body.addView(calculateKey, LinearLayout.LayoutParams(-1, ui.height))
            val result = state.result
            // Records the child index where result views begin, so they can be collected once the
            // ticket actions row has been added.
            val resultStart = body.childCount
            if (result != null) {
                val tickets = NativeRotationMatrixExportData.ticketLines(result.getJSONArray("tickets"))
                body.addView(
                        note("${result.getLong("count")}注").prominentResultCount(),
                    LinearLayout.LayoutParams(-1, ui.height)
                )
                body.addView(note(
                    "${result.getLong("count") * ui.multiplier() * 2}元 · 两区覆盖验证通过"
                ))
                val text =
                    note(tickets.joinToString("\n")).apply {
                        typeface = Typeface.MONOSPACE
                        setTextIsSelectable(true)
                        contentDescription = "旋转矩阵全部号码"
                    }.fiveRowResult().apply { contentDescription = "旋转矩阵结果" }
                body.addView(text)
                body.addView(ui.button("复制号码", false) {
                    ui.copy(tickets.joinToString("\n"), "${definition.name}旋转矩阵号码")
                }.also { it.contentDescription = "旋转矩阵复制号码" },
                    LinearLayout.LayoutParams(-1, ui.height))
            }
            // The action row is enabled only when a result exists. Its click re-reads state.result
            // at click time rather than the value captured during rendering.
            ticketActions = ui.ticketActions(result != null) {
                val tickets = NativeRotationMatrixExportData.ticketLines(
                    checkNotNull(state.result).getJSONArray("tickets")
                )
                ui.image(
                    NativeCombinationCopyData.ticket(
                        definition.name, "分区旋转矩阵", tickets.size.toLong(),
                        ui.multiplier(), tickets
                    ), "${definition.name}旋转矩阵打票"
                )
            }.also(body::addView)
            if (result != null) {
                // Everything added for the result, except the ticket actions row.
                resultViews = (resultStart until body.childCount - 1).map(body::getChildAt)
            }
        }
    }

    /**
     * Patches the views of the last render in place and only for the game shown. Text is compared
     * before it is set, so unchanged views, including the input with its cursor, are left alone.
     */
    private fun refreshPanel(game: String) {
        if (panelGame != game) return
        val state = states.getValue(game)
        NativeRotationMatrixData.game(game).zones.forEach { zone ->
            val source = state.zones.getValue(zone.key)
            parameters[zone.key]?.let { parts ->
                val summary = "${zone.name}选${zone.pick}\n已选${source.numbers.size}码"
                if (parts.count.text.toString() != summary) parts.count.text = summary
                val option = source.selected?.let(::optionLabel) ?: "${zone.name}中几保几"
                if (parts.choice.text.toString() != option) parts.choice.text = option
            }
        }
        panelInput?.let { (zone, input) ->
            val displayed = NativeRotationMatrixData.formatNumbers(numbers(game, zone))
            if (input.text.toString() != displayed) input.setText(displayed)
        }
        panelStatus?.let { if (it.text.toString() != state.message) it.text = state.message }
        calculateKey?.isEnabled = !state.busy && state.zones.values.all { zone ->
            !zone.loading && zone.selected?.let(zone.options::contains) == true
        }
        // Once a result is invalidated, its stale views are hidden and the copy ticket button is
        // disabled without rebuilding the card.
        if (state.result == null) {
            resultViews.forEach { it.visibility = View.GONE }
            ticketActions?.let(::disableCopy)
        }
        ui.refreshNumbers()
    }

    /**
     * Walks the view tree depth first and disables every button whose text is 复制打票.
     */
    private fun disableCopy(view: View) {
        if (view is Button && view.text.toString() == "复制打票") view.isEnabled = false
        if (view is ViewGroup) repeat(view.childCount) { disableCopy(view.getChildAt(it)) }
    }

    /**
     * Restyles only the balls whose shown selection no longer matches their selected callback.
     */
    fun refreshSelections(game: String) {
        balls.filter { it.game == game && it.button.isSelected != it.selected() }
            .forEach(::styleBall)
    }

    /**
     * Builds a legend of the three temperature states plus a clickable status line. The line is
     * remembered in temperatureNote so that loads can update its text.
     */
    fun temperaturePanel(game: String): View = LinearLayout(ui.context).apply {
        orientation = LinearLayout.VERTICAL
        val swatches = LinearLayout(ui.context).apply {
            orientation = LinearLayout.HORIZONTAL
            listOf(NativeTemperatureState.HOT, NativeTemperatureState.WARM, NativeTemperatureState.COLD)
                .forEach { state ->
                    val color = NativeCalculatorAppearance.WECHAT_GLASS
                        .lottoTemperatureSwatch(state)
                    addView(note(state.label).apply {
                        gravity = Gravity.CENTER
                        typeface = Typeface.DEFAULT_BOLD
                        textSize = 18f
                        appTextColor { color.ink }
                        appBackgroundColor { color.top }
                    }, LinearLayout.LayoutParams(0, ui.dp(28), 1f).apply {
                        marginEnd = ui.dp(2)
                    })
                }
        }
        addView(swatches)
        val state = states.getValue(game)
        val message = note(temperatureMessage(state))
        message.contentDescription = "双色球大乐透冷热统计"
        temperatureNote = game to message
        message.setOnClickListener {
            if (state.temperatureLoading) return@setOnClickListener
            // After a failed load, a tap retries with the current window instead of opening the
            // dialog.
            if (state.temperatureError.isNotBlank()) return@setOnClickListener loadTemperature(game, true)
            val options = listOf(20, 50, 100, 200, 500)
            AlertDialog.Builder(ui.context).setTitle("冷热统计期数")
                .setSingleChoiceItems(
                    options.map { "${it}期" }.toTypedArray<CharSequence>(),
                    options.indexOf(state.window)
                ) { dialog, index ->
                    state.window = options[index]
                    dialog.dismiss()
                    loadTemperature(game, true)
                }
                .setNegativeButton("取消", null)
                .show()
        }
        addView(message)
    }

    private fun temperatureMessage(state: State) = when {
        state.temperatureLoading -> "近${state.window}期冷热加载中…"
        state.temperatureError.isNotBlank() -> state.temperatureError
        else -> "近${state.periods}期出现次数分三区 · 点击切换期数"
    }

    /**
     * Registers the button so that later temperature and selection refreshes can restyle it, then
     * styles it at once.
     */
    fun bindBall(game: String, zone: String, number: Int, selected: () -> Boolean, button: Button) {
        balls += Ball(game, zone, number, selected, button)
        styleBall(balls.last())
    }

    private fun styleBall(ball: Ball) {
        // The value is null until temperatures are loaded, or when the number has no stat, and the
        // colors then use a null state.
        val temperature = states.getValue(ball.game).temperatures[ball.zone]?.get(ball.number)
        val isSelected = ball.selected()
        ball.button.isSelected = isSelected
        ball.button.isActivated = isSelected
        val colors = NativeQuickNumberColors.forState(temperature?.state, isSelected)
        ball.button.appTextColor { colors.ink }
        ball.button.appBackground {
            NativeQuickNumberDrawable(colors, isSelected, ui.context.resources.displayMetrics.density)
        }
        ball.button.typeface = Typeface.DEFAULT_BOLD
        // Pads the number to two digits, so 7 reads as 07, and appends the appearance count only
        // when a stat exists.
        ball.button.contentDescription =
            "号码 ${ball.number.toString().padStart(2, '0')}，${temperature?.state?.label ?: "暂无冷热"}，" +
            (if (isSelected) "已选" else "未选") +
            (temperature?.let { "，近${states.getValue(ball.game).periods}期出现${it.count}次" } ?: "")
    }

    /**
     * Without force, this does nothing if data is already loaded or loading. With force, it
     * cancels the running job and starts over, as done after a window change or a retry.
     */
    fun loadTemperature(game: String, force: Boolean = false) {
        val state = states.getValue(game)
        if (!force && (state.temperatureLoaded || state.temperatureLoading)) return
        state.temperatureJob?.cancel()
        state.temperatureLoading = true
        state.temperatureError = ""
        refreshTemperature(game)
        state.temperatureJob = scope.launch {
            try {
                // The fetched JSON is wrapped with status 200 so that NativeLotteryData.history
                // can parse it, limited to the current window.
                val history = NativeLotteryData.history(
                    NativeHttpResponse(200, "", ui.request(
                        "/api/lottery/history/$game", "GET", null
                    )),
                    state.window
                )
                // An empty history fails here and takes the error path, just as a network failure
                // does.
                require(history.isNotEmpty()) { "暂无历史数据" }
                val reports = withContext(Dispatchers.Default) {
                    loadTemperatureReports(game, history, state)
                }
                state.periods = history.size
                state.temperatures = reports.mapValues { (_, report) ->
                    report.stats.associateBy { it.number }
                }
                state.temperatureLoaded = true
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // Clearing the stats returns every ball to the no-temperature style.
                state.temperatures = emptyMap()
                state.temperatureError = "冷热读取失败：${error.message} · 点击重试"
            }
            // Reached after both success and failure. A cancelled job rethrows before this point,
            // so it never clears the flag set by its replacement.
            state.temperatureLoading = false
            refreshTemperature(game)
        }
    }

    /**
     * Restyles all balls of the game, and updates the status line only if the current note belongs
     * to this game.
     */
    private fun refreshTemperature(game: String) {
        balls.filter { it.game == game }.forEach(::styleBall)
        temperatureNote?.let { (slot, label) ->
            if (slot == game) label.text = temperatureMessage(states.getValue(game))
        }
    }
}
