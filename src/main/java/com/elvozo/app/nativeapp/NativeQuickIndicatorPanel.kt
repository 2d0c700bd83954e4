/*
 * The quick-indicator editor in the K-line screen's drawer. One draft per game, saved through
 * NativeQuickIndicatorStore's editor entry, holds what the user picked:
 * - ordinary (digit games): form, series, positions, values and hit counts of a digit rule, checked
 *   against the exact option metadata before it is applied;
 * - groups: number groups typed one per line ("numbers=count"), each applied as its own condition;
 * - sets (official games): the numbers of an omission band, with the counts typed for the band;
 * - drop (official games): repeats of the draw a chosen number of periods earlier;
 * - cold (KL8): the cold-rebound search, whose plans open in the same-screen comparison.
 * Applying hands the condition to the screen (NativeChartActivity.applyQuickIndicator).
 */
package com.elvozo.app.nativeapp

import android.content.ClipData
import android.content.ClipboardManager
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.elvozo.app.theme.appTextColor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the editor inside content. Every edit changes the current game's Draft, persists it and
 * calls render, which discards all views and builds them again from the draft.
 */
class NativeQuickIndicatorPanel internal constructor(internal val activity: NativeChartActivity) {
    /**
     * Per-game editor state. inputs maps keys such as "次数", "groups:<zone>",
     * "hit:groups:<zone>:<label>", "set:<zone>:<label>", "lag:<zone>", "drop:<zone>" and
     * "cold:<name>" to the raw typed text.
     */
    class Draft(
        val game: String,
        var form: String,
        var series: String,
        val positions: MutableSet<Int>,
        val values: MutableSet<Int>,
        var mode: String,
        var groupsOpen: Boolean,
        val inputs: MutableMap<String, String>,
    )

    /**
     * An apply waiting for exact metadata. It holds the live draft, whether to collapse, and the
     * activity's interaction revision read when the apply button was pressed.
     */
    internal class PendingDigitApply(val draft: Draft, val collapse: Boolean, val interactionRevision: Long)

    private val palette = NativeChartPalette()
    /**
     * One cached draft per game. It is loaded once and then changed in place, so every view built
     * from it edits the same object.
     */
    private val drafts = mutableMapOf<String, Draft>()
    val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    internal val game: String get() = activity.game
    /**
     * copyToken and metadataToken are incremented before each copy or metadata job, and the new
     * value is handed to that job.
     */
    internal var copyToken = 0L
    internal var metadataToken = 0L
    /**
     * The ordinaryMetadataKey that exactMetadata was requested for. ordinary uses exactMetadata
     * only while this key equals the current draft's key.
     */
    internal var exactMetadataKey = ""
    internal var exactMetadata: NativeDigitOptionMetadata? = null
    internal var pendingDigitApply: PendingDigitApply? = null
    /**
     * Shown under the mode tabs on the next render. It is set by applies, by failures and by
     * acceptCondition.
     */
    internal var stateMessage = ""

    private val digit get() = NativeDesktopTrendData.isDigit(game)

    fun draft(): Draft = drafts.getOrPut(game) { restore(game) ?: defaultDraft(game) }

    fun digitWidth(game: String): Int = if (game == "pl5") 5 else 3

    /**
     * Sorting makes the key independent of set order. For pl3, positions {2,1} with no values give
     * "pl3|<form>|<series>|[1, 2]|[]".
     */
    fun ordinaryMetadataKey(draft: Draft): String =
        "${draft.game}|${draft.form}|${draft.series}|${draft.positions.sorted()}|${draft.values.sorted()}"

    private fun defaultDraft(game: String): Draft {
        // Digit games start on the first preset's form and series in ordinary mode. Other games
        // get an empty form and series in groups mode.
        val preset = if (NativeDesktopTrendData.isDigit(game)) NativeDigitConditionData.presets(game, digitWidth(game)).first() else null
        return Draft(game, preset?.form.orEmpty(), preset?.series.orEmpty(), mutableSetOf(), mutableSetOf(),
            if (preset != null) "ordinary" else "groups", false, mutableMapOf())
    }

    /**
     * When nothing is saved, the return inside the inline runCatching leaves restore with null. A
     * missing key or a wrong type is caught and also yields null, so draft falls back to
     * defaultDraft.
     */
    private fun restore(game: String): Draft? = runCatching {
        val json = activity.quickIndicatorStore.loadEditor(game) ?: return null
        fun ints(key: String) = json.optJSONArray(key)?.let { a -> MutableList(a.length(), a::getInt).toMutableSet() } ?: mutableSetOf()
        val inputs = json.optJSONObject("inputs")?.let { o -> o.keys().asSequence().associateWith(o::getString).toMutableMap() } ?: mutableMapOf()
        Draft(game, json.getString("form"), json.getString("series"), ints("positions"), ints("values"),
            json.getString("mode"), json.optBoolean("groupsOpen"), inputs)
    }.getOrNull()

    /**
     * Writes positions and values sorted and copies inputs, under the same keys that restore reads
     * back.
     */
    fun persist(draft: Draft) {
        activity.quickIndicatorStore.saveEditor(draft.game, JSONObject()
            .put("form", draft.form).put("series", draft.series)
            .put("positions", JSONArray(draft.positions.sorted())).put("values", JSONArray(draft.values.sorted()))
            .put("mode", draft.mode).put("groupsOpen", draft.groupsOpen).put("inputs", JSONObject(draft.inputs.toMap())))
    }

    /** Takes over a condition applied elsewhere (search, comparison), so the editor shows it. */
    fun acceptCondition(condition: NativeQuickIndicatorCondition) {
        // A condition for another game is ignored and leaves every draft untouched.
        if (condition.game != game) return
        val draft = draft()
        when (condition.kind) {
            NativeQuickIndicatorData.KIND_DIGIT_RULE -> {
                draft.mode = "ordinary"
                draft.form = condition.form
                draft.series = condition.series
                draft.positions.clear(); draft.positions += condition.positions
                draft.values.clear(); draft.values += condition.values
                // Frequencies are stored as "1,2", which counts parses back into a set.
                draft.inputs["次数"] = condition.frequencies.joinToString(",")
            }
            NativeQuickIndicatorData.KIND_LOTTO_SET, NativeQuickIndicatorData.KIND_NUMBER -> {
                draft.mode = "groups"
                // Replaces the zone's whole group text with a single line. For a non-digit game,
                // numbers {12,3} with threshold 2 give "03 12=2".
                draft.inputs["groups:${condition.zoneKey}"] = "${formatNumbers(condition.selectedNumbers)}=${condition.threshold}"
            }
        }
        // Other kinds leave the draft as it was, but the message is still set and the draft
        // persisted and redrawn.
        stateMessage = "已应用：${condition.label}"
        persist(draft)
        render()
    }

    fun render() {
        content.removeAllViews()
        val draft = draft()
        // Digit games get the ordinary and groups tabs. Other games get groups, sets and drop, and
        // kl8 adds cold.
        val modes = if (digit) listOf("ordinary" to "普通指标", "groups" to "号码组")
        else listOf("groups" to "号码组", "sets" to "遗漏集合", "drop" to "掉号") + if (game == "kl8") listOf("cold" to "冷补搜索") else emptyList()
        // A tab switch changes only the mode, so all typed inputs stay in the draft for when that
        // tab returns.
        content.addView(row(modes.map { (key, name) -> name to (draft.mode == key) }) { index -> draft.mode = modes[index].first; persist(draft); render() })
        if (stateMessage.isNotBlank()) content.addView(status(stateMessage))
        val zones = NativeOmissionData.zonesForGame(game)
        when (draft.mode) {
            "ordinary" -> ordinary(draft)
            "groups" -> zones.forEach { groups(draft, it) }
            "sets" -> zones.forEach { sets(draft, it) }
            "drop" -> zones.forEach { drop(draft, it) }
            "cold" -> cold(draft)
        }
        NativeChartSettingsUi.option(content, palette, "复制当前指标号码") {
            // Copying needs a condition already applied on the screen; without one it only toasts.
            val condition = activity.quickIndicatorCondition ?: return@option Toast.makeText(activity, "请先应用快捷指标", Toast.LENGTH_SHORT).show()
            val token = ++copyToken
            activity.scope.launch { copyNumbers(token, condition, activity.rows) }
        }
    }

    private fun ordinary(draft: Draft) {
        val presets = NativeDigitConditionData.presets(game, digitWidth(game))
        val forms = presets.map { it.form }.distinct()
        content.addView(row(forms.map { NativeDigitConditionData.formLabel(it) to (it == draft.form) }) { index ->
            draft.form = forms[index]; draft.series = presets.first { it.form == draft.form }.series
            draft.positions.clear(); draft.values.clear(); persist(draft); render()
        })
        val series = presets.filter { it.form == draft.form }
        content.addView(row(series.map { it.label to (it.series == draft.series) }) { index ->
            draft.series = series[index].series; draft.values.clear(); persist(draft); render()
        })
        // Exact metadata is used only when it was loaded for this exact draft key. Otherwise the
        // base metadata for the form and series decides which positions and values can be tapped.
        val metadata = exactMetadata?.takeIf { exactMetadataKey == ordinaryMetadataKey(draft) }
            ?: NativeDigitConditionData.baseOptionMetadata(game, digitWidth(game), draft.form, draft.series)
        if (metadata.positions.isNotEmpty()) content.addView(row(metadata.positions.map { "第${it}位" to (it in draft.positions) }) { index ->
            val position = metadata.positions[index]
            // remove returns false when the position is absent, so one tap toggles it on or off.
            if (!draft.positions.remove(position)) draft.positions += position
            persist(draft); render()
        })
        if (metadata.values.isNotEmpty()) content.addView(row(metadata.values.map { "$it" to (it in draft.values) }) { index ->
            val value = metadata.values[index]
            if (!draft.values.remove(value)) draft.values += value
            persist(draft); render()
        })
        content.addView(input("出现次数（可多个，逗号分隔）", draft.inputs["次数"].orEmpty()).apply {
            addTextChangedListener(NativeQuickIndicatorPanelNumericInputWatcher(draft, "次数", this@NativeQuickIndicatorPanel))
        })
        NativeChartSettingsUi.option(content, palette, "应用指标") {
            val key = ordinaryMetadataKey(draft)
            val token = ++metadataToken
            // The key and the pending apply are set before the launch so the loaded metadata can
            // be matched to this draft. The snapshot is a copy, so edits made while loading do not
            // change what is checked.
            exactMetadataKey = key
            pendingDigitApply = PendingDigitApply(draft, true, activity.quickIndicatorInteractionRevision)
            val snapshot = Draft(draft.game, draft.form, draft.series, draft.positions.toMutableSet(), draft.values.toMutableSet(),
                draft.mode, draft.groupsOpen, draft.inputs.toMutableMap())
            activity.scope.launch { loadExactMetadata(token, key, draft, snapshot) }
        }
    }

    /** Builds the digit rule of the draft and applies it. */
    fun applyResolvedDraft(draft: Draft, collapse: Boolean, interactionRevision: Long) {
        try {
            // digitCondition throws on a draft it cannot build. The message then becomes
            // stateMessage instead of an apply, and render runs in both cases.
            val condition = NativeQuickIndicatorData.digitCondition(draft.game, draft.form, draft.series, draft.positions, draft.values,
                counts(draft.inputs["次数"]), digitWidth(draft.game))
            stateMessage = "已应用：${condition.label}"
            activity.applyQuickIndicator(condition, collapse, interactionRevision)
        } catch (error: Exception) {
            stateMessage = "指标无效：${error.message}"
        }
        render()
    }

    private fun groups(draft: Draft, zone: NativeOmissionZone) {
        val key = "groups:${zone.key}"
        NativeChartSettingsUi.label(content, palette, "${zone.name} · 每行一组，号码=出现个数")
        content.addView(input("如 01 02 03=1", draft.inputs[key].orEmpty(), multiLine = true).apply {
            addTextChangedListener(NativeQuickIndicatorPanelNumericInputWatcher(draft, key, this@NativeQuickIndicatorPanel))
        })
        // groupsOpen is a single flag per draft, so toggling it under one zone opens or closes the
        // groups of every zone.
        NativeChartSettingsUi.option(content, palette, if (draft.groupsOpen) "收起号码组" else "展开号码组") {
            draft.groupsOpen = !draft.groupsOpen; persist(draft); render()
        }
        if (!draft.groupsOpen) return
        // Parsed only while open. A parse error shows its message and the non-local return leaves
        // groups, so this zone's group rows are skipped.
        val parsed = runCatching { NativeQuickIndicatorResults.groups(draft.inputs[key].orEmpty(), game, zone.key) }
        parsed.exceptionOrNull()?.let { content.addView(status(it.message ?: "号码组无效")); return }
        parsed.getOrThrow().forEach { group ->
            val summary = status("${group.label} · ${formatNumbers(group.numbers)} · 出${group.hitCount}")
            val views = mapOf<String, View>("summary" to summary)
            content.addView(summary)
            content.addView(input("出现个数", draft.inputs["hit:$key:${group.label}"].orEmpty(), numeric = true).apply {
                addTextChangedListener(textWatcher(NativeQuickIndicatorPanelGroupTextCallback(this@NativeQuickIndicatorPanel, group, views, zone, draft)))
            })
            NativeChartSettingsUi.option(content, palette, "应用${group.label}") {
                // A typed hit count wins; empty or non-numeric text falls back to the count parsed
                // from the group line.
                val hit = draft.inputs["hit:$key:${group.label}"]?.toIntOrNull() ?: group.hitCount
                runCatching { NativeQuickIndicatorResults.groupCondition(game, zone.key, group.copy(hitCount = hit)) }
                    .onSuccess { activity.applyQuickIndicator(it) }
                    .onFailure { stateMessage = it.message ?: "号码组无效"; render() }
            }
        }
    }

    /** A group's typed hit count: stored with the draft and shown in the group's summary. */
    fun onGroupText(group: NativeQuickNumberGroup, views: Map<String, View>, zone: NativeOmissionZone, draft: Draft, text: String) {
        // Stored even when invalid, so the raw text survives the next render.
        draft.inputs["hit:groups:${zone.key}:${group.label}"] = text
        persist(draft)
        // The valid range is 0 up to the smaller of the group size and the zone's drawCount. Four
        // numbers in a zone drawing five allow 0 to 4; anything else makes the summary show that
        // rule instead of "出n".
        val hit = text.toIntOrNull()
        (views["summary"] as? TextView)?.text = "${group.label} · ${formatNumbers(group.numbers)} · " +
            if (hit == null || hit !in 0..group.numbers.size.coerceAtMost(zone.drawCount)) "出现个数须为0至${group.numbers.size.coerceAtMost(zone.drawCount)}" else "出$hit"
    }

    private fun sets(draft: Draft, zone: NativeOmissionZone) {
        val rows = activity.rows
        // Without rows no bands can be built, so the zone shows nothing, not even its label.
        if (rows.isEmpty()) return
        val list = NativeComposeCondition.omissionSets(rows, game, zone.key)
        NativeChartSettingsUi.label(content, palette, "${zone.name} · 按当前遗漏分组，输入要出的个数")
        list.forEach { set ->
            content.addView(status("${set.label}：${formatNumbers(set.numbers)}"))
            content.addView(input("出现个数，如 1,2", draft.inputs["set:${zone.key}:${set.label}"].orEmpty()).apply {
                addTextChangedListener(textWatcher(NativeQuickIndicatorPanelSetTextCallback(draft, list, zone, set.numbers, this@NativeQuickIndicatorPanel)))
            })
        }
    }

    /** Counts typed for an omission band; the band is applied as soon as they are valid. */
    fun onSetText(draft: Draft, list: List<NativeComposeCondition.OmissionSet>, zone: NativeOmissionZone, set: Set<Int>, text: String) {
        // The band is found by an equal number set. If no band matches any more, the text is
        // neither saved nor applied.
        val band = list.firstOrNull { it.numbers == set } ?: return
        draft.inputs["set:${zone.key}:${band.label}"] = text
        persist(draft)
        val counts = counts(text)
        // Empty text, or text with no digits, saves but applies nothing.
        if (counts.isEmpty()) return
        // A failure only sets stateMessage and does not render, so its text appears on the next
        // render.
        runCatching {
            // One count gives "fixed". Several give "above" starting at the smallest: "1,2" gives
            // minimum 1 with counts {1,2}, labelled "出1/出2".
            NativeQuickIndicatorData.lottoCondition(game, zone.key, set, counts.min(), if (counts.size > 1) "above" else "fixed", counts)
        }.onSuccess { activity.applyQuickIndicator(it.copy(label = "${zone.name}${band.label} · ${counts.joinToString("/") { "出$it" }}")) }
            .onFailure { stateMessage = it.message ?: "集合条件无效" }
    }

    private fun drop(draft: Draft, zone: NativeOmissionZone) {
        // IntRef shares the lag with the action created below. It defaults to 1 when nothing is
        // saved or the saved text is not a number.
        val lag = Ref.IntRef().apply { element = draft.inputs["lag:${zone.key}"]?.toIntOrNull() ?: 1 }
        // The label shows the lag as of this render.
        NativeChartSettingsUi.label(content, palette, "${zone.name} · 与N期前相同的号码个数（当前${lag.element}期前）")
        val lagInput = input("参照期数", lag.element.toString(), numeric = true)
        content.addView(lagInput)
        content.addView(input("掉号个数，如 0,1", draft.inputs["drop:${zone.key}"].orEmpty()).apply {
            addTextChangedListener(NativeQuickIndicatorPanelNumericInputWatcher(draft, "drop:${zone.key}", this@NativeQuickIndicatorPanel))
        })
        NativeChartSettingsUi.option(content, palette, "应用${zone.name}掉号", NativeQuickIndicatorPanelRefAction(this, lagInput, draft, zone, lag))
    }

    /** Reads the reference period, keeps it, and applies the zone's drop condition against it. */
    fun onRefUpdate(input: EditText, draft: Draft, zone: NativeOmissionZone, ref: Ref.IntRef) {
        val lag = input.text.toString().trim().toIntOrNull()
        // A value outside 1 to 999, or not a number, flags the field and keeps the previous lag
        // and saved text.
        if (lag == null || lag !in 1..999) {
            input.error = "参照期数须为1至999"
            return
        }
        ref.element = lag
        draft.inputs["lag:${zone.key}"] = lag.toString()
        persist(draft)
        // The drop counts are read from draft.inputs, not from the field itself, and the lag comes
        // from the just-updated ref.
        runCatching { NativeQuickIndicatorData.officialDropCondition(game, zone.key, counts = counts(draft.inputs["drop:${zone.key}"]), lag = ref.element) }
            .onSuccess { activity.applyQuickIndicator(it) }
            .onFailure { stateMessage = it.message ?: "掉号条件无效"; render() }
    }

    private fun cold(draft: Draft) {
        // Defaults come from the no-argument settings. Each field shows the draft's saved text if
        // present, otherwise the default.
        val saved = NativeKl8ColdSearchSettings()
        val fields = listOf("历史期数" to saved.historyWindow, "历史最少出现" to saved.historyMinimum, "历史最多出现" to saved.historyMaximum,
            "近期期数" to saved.recentWindow, "近期最少出现" to saved.recentMinimum, "近期最多出现" to saved.recentMaximum,
            "选号个数" to saved.resultLimit, "中出门槛" to saved.chartThreshold)
        val inputs = fields.map { (name, value) ->
            NativeChartSettingsUi.label(content, palette, name)
            input(name, draft.inputs["cold:$name"] ?: value.toString(), numeric = true).also(content::addView)
        }
        // The action receives the eight fields in settings order, together with the defaults used
        // as fallbacks.
        NativeChartSettingsUi.option(content, palette, "搜索冷补方案",
            NativeQuickIndicatorPanelConfirmAction(this, inputs[0], saved, inputs[1], inputs[2], inputs[3], inputs[4], inputs[5], inputs[6], inputs[7], draft))
    }

    /** The eight cold-search inputs in settings order; the plans found open side by side. */
    fun onConfirmInputs(
        historyWindow: EditText, settings: NativeKl8ColdSearchSettings, historyMinimum: EditText, historyMaximum: EditText,
        recentWindow: EditText, recentMinimum: EditText, recentMaximum: EditText, resultLimit: EditText, chartThreshold: EditText, draft: Draft,
    ) {
        // A blank or non-numeric field falls back to that field's default.
        fun read(input: EditText, fallback: Int) = input.text.toString().trim().toIntOrNull() ?: fallback
        val requested = NativeKl8ColdSearchSettings(
            read(historyWindow, settings.historyWindow), read(historyMinimum, settings.historyMinimum), read(historyMaximum, settings.historyMaximum),
            read(recentWindow, settings.recentWindow), read(recentMinimum, settings.recentMinimum), read(recentMaximum, settings.recentMaximum),
            read(resultLimit, settings.resultLimit), read(chartThreshold, settings.chartThreshold),
        ).normalized()
        // The normalized values are written back, so the fields show the adjusted numbers after
        // the next render.
        listOf("历史期数" to requested.historyWindow, "历史最少出现" to requested.historyMinimum, "历史最多出现" to requested.historyMaximum,
            "近期期数" to requested.recentWindow, "近期最少出现" to requested.recentMinimum, "近期最多出现" to requested.recentMaximum,
            "选号个数" to requested.resultLimit, "中出门槛" to requested.chartThreshold).forEach { (name, value) -> draft.inputs["cold:$name"] = value.toString() }
        persist(draft)
        // Rows are captured before the launch, so the search runs on the rows present at the
        // click.
        val rows = activity.rows
        // Bumps the activity's shared comparison token. A result is dropped if another comparison
        // started while the search ran.
        val token = ++activity.quickComparisonToken
        activity.scope.launch {
            val model = withContext(Dispatchers.Default) { NativeKl8ColdSearch.search(rows, requested) }
            if (token != activity.quickComparisonToken) return@launch
            // Plans with fewer numbers than the chart threshold are dropped.
            val plans = model.alternatives.filter { it.numbers.size >= requested.chartThreshold }
            if (plans.isEmpty()) {
                stateMessage = "没有符合条件的冷补方案（已评估${model.evaluationCount}组）"
                render()
                return@launch
            }
            // Each plan becomes a main-zone rule whose hit counts run from the threshold to
            // min(size, 20). With threshold 3, a five-number plan gives {3,4,5} and a 25-number
            // plan gives 3 to 20.
            val base = NativeQuickIndicatorData.lottoCompoundCondition("kl8", plans.map { plan ->
                NativeLottoSetRule("main", plan.numbers.toSet(), (requested.chartThreshold..plan.numbers.size.coerceAtMost(20)).toSet())
            })
            activity.showQuickComparisonSeries(token, "kl8", true, false, false, base,
                activity.quickIndicatorStore.loadComparisonPeriod(), null, rows)
        }
    }

    /**
     * Digit games print plain numbers; others pad to two digits, so {12,7} gives "07 12".
     */
    fun formatNumbers(numbers: Collection<Int>): String =
        numbers.sorted().joinToString(" ") { if (digit) it.toString() else it.toString().padStart(2, '0') }

    fun writeClipboard(text: String) {
        activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("快捷指标号码", text))
        // Counts lines: "a\nb" gives 2, and an empty string still gives 1.
        Toast.makeText(activity, "已复制${text.lines().size}行号码", Toast.LENGTH_SHORT).show()
    }

    fun status(message: String): TextView = TextView(activity).apply {
        text = message
        textSize = 12f
        appTextColor { palette.secondary }
    }

    /**
     * Splits on runs of non-digits: "1, 2;2" gives {1,2}, and null or empty text gives an empty
     * set.
     */
    private fun counts(text: String?): Set<Int> =
        text.orEmpty().split(Regex("[^0-9]+")).mapNotNull { it.toIntOrNull() }.toSet()

    private fun input(hint: String, value: String, numeric: Boolean = false, multiLine: Boolean = false) = EditText(activity).apply {
        this.hint = hint
        setText(value)
        textSize = 14f
        // numeric takes precedence over multiLine when both are set.
        inputType = if (numeric) InputType.TYPE_CLASS_NUMBER else if (multiLine) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE else InputType.TYPE_CLASS_TEXT
        appTextColor { palette.text }
    }

    /**
     * Only afterTextChanged forwards, and it passes the whole current text.
     */
    private fun textWatcher(onText: (String) -> Unit) = object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: android.text.Editable?) = onText(s.toString())
    }

    /**
     * Equal-width cells 40dp high, with unselected cells dimmed to 0.6. A tap passes the cell's
     * index in items to choose.
     */
    private fun row(items: List<Pair<String, Boolean>>, choose: (Int) -> Unit) = LinearLayout(activity).apply {
        items.forEachIndexed { index, (name, selected) ->
            addView(TextView(activity).apply {
                text = name; textSize = 13f; gravity = Gravity.CENTER
                isSelected = selected
                alpha = if (selected) 1f else 0.6f
                appTextColor { if (selected) NativeChartSettingsUi.controlAccent(activity, palette) else palette.text }
                setOnClickListener { choose(index) }
            }, LinearLayout.LayoutParams(0, NativeChartSettingsUi.dp(activity, 40), 1f))
        }
    }
}
