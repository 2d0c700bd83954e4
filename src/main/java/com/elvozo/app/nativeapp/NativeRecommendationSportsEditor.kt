/*
 * Builds an editable multi-match sports ticket inside the given parent layout: a pass-type
 * spinner, an earliest-start-time field, and one row per match with a match id, a play spinner, a
 * numeric line and a multi-choice result set. Initial state comes from the saved Bundle if
 * present, else from the original record's rules, else one blank row. rules() walks the rows in
 * order into JSON and, when validating, hands the result to NativeRecommendationSportsDraft.rules.
 * save() writes an unvalidated snapshot under the same keys init reads, and setEnabled covers both
 * fixed controls and every row's views.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appTextColor

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

import org.json.JSONArray
import org.json.JSONObject

/** 体育竞彩多场票面的编辑与规则导出。 */
internal class NativeRecommendationSportsEditor(
    private val activity: Activity,
    private val parent: LinearLayout,
    saved: Bundle?,
    original: JSONObject?,
    defaultPlay: String,
) {

    /**
     * Rows in display order; rules() exports them in this order, and a row's remove button drops
     * it from here and from panel together.
     */
    private val rows = mutableListOf<Row>()
    /**
     * Holds only the row boxes, so walking it recursively reaches every per-row control.
     */
    private val panel = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val pass = Spinner(activity).apply {
        contentDescription = "竞彩过关方式"
        adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            NativeRecommendationSportsDraft.passes,
        )
    }
    /**
     * Not focusable, so no keyboard opens; a tap goes through chooseTime, and its text is what
     * startTime and save return.
     */
    private val start = EditText(activity).apply {
        contentDescription = "最早赛事开始时间"
        hint = "请选择北京时间"
        isFocusable = false
        appTextColor { AppColors.text }
    }
    /**
     * Remembers the last setEnabled value so rows added later start in the same state.
     */
    private var enabled = true
    /**
     * Fixed controls outside panel (pass, start, add button) that setEnabled toggles directly.
     */
    private val controls = mutableListOf<View>()

    init {
        // The saved Bundle wins over the original record, so edits survive activity recreation; a
        // missing key yields null and falls through.
        val snapshot = saved?.getString("sports.rules")?.let(::JSONObject)
            ?: original?.let(NativeRecommendationEditDraft::rules)
        parent.addView(label("竞彩票面 · 每场选择赛事、玩法及选项"))
        parent.addView(pass, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        // indexOf gives -1 for a missing or unknown passType, which is coerced to 0, selecting the
        // first pass.
        pass.setSelection(NativeRecommendationSportsDraft.passes
            .indexOf(snapshot?.optString("passType")).coerceAtLeast(0))
        controls += pass
        parent.addView(label("本单最早赛事开始时间（北京时间）"))
        parent.addView(start)
        // optString turns a JSON null into the text "null", which is filtered out so the field
        // stays empty.
        start.setText(saved?.getString("sports.start") ?: original?.optString("eventStartAt")
            ?.takeIf { it != "null" }.orEmpty())
        controls += start
        start.setOnClickListener { chooseTime() }
        parent.addView(panel)
        val matches = snapshot?.optJSONArray("matches")
        // One row per stored match; an empty array gives zero rows, and only a missing array gives
        // one blank row.
        if (matches != null) repeat(matches.length()) { addRow(matches.getJSONObject(it), defaultPlay) }
        else addRow(null, defaultPlay)
        val add = Button(activity).apply { appControlTheme(); text = "添加一场赛事" }
        controls += add
        // The 100-row cap is checked only here, so a restored snapshot is not trimmed.
        add.setOnClickListener { if (rows.size < 100) addRow(null, defaultPlay) }
        parent.addView(add, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
    }

    private fun label(text: String) = TextView(activity).apply {
        this.text = text
        textSize = 14f
        appTextColor { AppColors.text }
    }

    private fun input(label: String) = EditText(activity).apply {
        contentDescription = label
        hint = label
        filters = arrayOf(InputFilter.LengthFilter(80))
        appTextColor { AppColors.text }
    }

    /**
     * Builds one match box, wires its play spinner and result dialog around a shared selection
     * set, registers a Row and applies the current enabled state.
     */
    private fun addRow(original: JSONObject?, defaultPlay: String) {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 12, 0, 12)
        }
        val id = input("赛事编号").apply { setText(original?.optString("matchId")) }
        box.addView(id)
        // Spinner position i shows values[i] and maps back to keys[i], since both come from the
        // same map.
        val plays = NativeRecommendationSportsDraft.plays.keys.toList()
        val play = Spinner(activity).apply {
            contentDescription = "本场玩法"
            adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                NativeRecommendationSportsDraft.plays.values.toList(),
            )
        }
        box.addView(play, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        // optString returns "" for a missing playKey, so defaultPlay is used only when original is
        // null; "" misses in indexOf and falls to position 0.
        play.setSelection(plays.indexOf(original?.optString("playKey") ?: defaultPlay).coerceAtLeast(0))
        val line = input("让球／让分／大小分分值（按对应玩法填写）").apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
                InputType.TYPE_NUMBER_FLAG_SIGNED
            // JSON null is skipped; a stored -1.5 shows as "-1.5".
            setText(original?.opt("line")?.takeIf { it != JSONObject.NULL }?.toString())
        }
        box.addView(line)
        // Shared by refresh, the dialog and the Row; rules() reads it directly.
        val selected = mutableSetOf<String>()
        original?.optJSONArray("selectionKeys")?.let { keys ->
            repeat(keys.length()) { selected += keys.getString(it) }
        }
        val choices = Button(activity).apply {
            appControlTheme()
            contentDescription = "选择赛事结果"
        }
        // A selection callback for the position already set keeps the restored results and line;
        // only a real play change clears them.
        var previousPlay = play.selectedItemPosition
        fun refresh() {
            val options = NativeRecommendationSportsDraft.options(plays[play.selectedItemPosition])
            // Only keys present in the current play's options get a label; if none match, the
            // prompt "点击选择" is shown instead.
            choices.text = "所选结果：" + selected.mapNotNull(options::get).joinToString("、").ifBlank { "点击选择" }
        }
        play.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position != previousPlay) {
                    selected.clear()
                    line.setText("")
                    previousPlay = position
                }
                refresh()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        choices.setOnClickListener {
            val options = NativeRecommendationSportsDraft.options(plays[play.selectedItemPosition])
            val keys = options.keys.toList()
            // Toggles go to a copy, so Cancel discards them and only the positive button replaces
            // the selection.
            val draft = selected.toMutableSet()
            AlertDialog.Builder(activity)
                .setTitle("选择本场结果（可多选）")
                .setMultiChoiceItems(
                    options.values.toTypedArray<CharSequence>(),
                    keys.map(draft::contains).toBooleanArray(),
                ) { _, index, checked ->
                    if (checked) draft += keys[index] else draft -= keys[index]
                }
                .setPositiveButton("确定") { _, _ -> selected.clear(); selected += draft; refresh() }
                .setNegativeButton("取消", null)
                .show()
        }
        refresh()
        box.addView(choices, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        val row = Row(box, id, play, line, selected, choices)
        rows += row
        val remove = Button(activity).apply { appControlTheme(); text = "移除此场赛事" }
        // Removal updates the export list and the view together.
        remove.setOnClickListener { rows -= row; panel.removeView(box) }
        box.addView(remove, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        panel.addView(box)
        // Applied to all views, so a row added while disabled stays disabled.
        setEnabled(enabled)
    }

    private fun chooseTime() {
        // Pickers start one hour ahead in Asia/Shanghai; DatePicker months are zero-based, hence
        // -1 here and +1 below, and the result is ISO text ending in +08:00.
        val base = ZonedDateTime.now(ZoneId.of("Asia/Shanghai")).plusHours(1)
        DatePickerDialog(activity, { _, y, m, d ->
            TimePickerDialog(activity, { _, hour, minute ->
                start.setText(LocalDateTime.of(y, m + 1, d, hour, minute)
                    .atZone(ZoneId.of("Asia/Shanghai"))
                    .toOffsetDateTime()
                    .toString())
            }, base.hour, base.minute, true).show()
        }, base.year, base.monthValue - 1, base.dayOfMonth).show()
    }

    /**
     * Each row's play key comes from its spinner position; blank lines are omitted, numeric lines
     * are stored as doubles, and with validate off non-numeric text is kept as a string.
     */
    fun rules(validate: Boolean = true): JSONObject {
        val matches = JSONArray()
        rows.forEach { row ->
            val key = NativeRecommendationSportsDraft.plays.keys.elementAt(row.play.selectedItemPosition)
            val match = JSONObject()
                .put("matchId", row.id.text.toString().trim())
                .put("playKey", key)
                .put("sport", NativeRecommendationSportsDraft.sport(key))
                .put("selectionKeys", JSONArray(row.selected.toList()))
            row.line.text.toString().trim().takeIf(String::isNotBlank)?.let {
                val value = it.toDoubleOrNull()
                // For example "abc" throws here, while "-1.5" is stored as -1.5.
                if (value == null && validate) throw IllegalArgumentException("赛事分值格式无效")
                match.put("line", value ?: it)
            }
            matches.put(match)
        }
        val raw = JSONObject()
            .put("ruleType", "jingcai")
            .put("passType", pass.selectedItem.toString())
            .put("matches", matches)
        // Unvalidated output is what save() persists, so half-filled drafts can still be restored.
        return if (validate) NativeRecommendationSportsDraft.rules(raw) else raw
    }

    fun startTime() = start.text.toString()
    /**
     * Keys match those read in init, so a restored editor rebuilds the same rows and start text.
     */
    fun save(out: Bundle) {
        out.putString("sports.rules", rules(false).toString())
        out.putString("sports.start", startTime())
    }
    fun setEnabled(value: Boolean) {
        enabled = value
        controls.forEach { it.isEnabled = value }
        setEnabledTree(value, panel)
    }

    private fun setEnabledTree(value: Boolean, view: View) {
        view.isEnabled = value
        // Recurses depth-first so nested row children are toggled too.
        if (view is ViewGroup) for (i in 0 until view.childCount) setEnabledTree(value, view.getChildAt(i))
    }
    /**
     * Per-match views plus the live selection set that rules() reads.
     */
    private data class Row(
        val box: LinearLayout,
        val id: EditText,
        val play: Spinner,
        val line: EditText,
        val selected: MutableSet<String>,
        val choices: Button,
    )
}
