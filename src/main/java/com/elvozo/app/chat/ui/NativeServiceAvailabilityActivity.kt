/*
 * Shows a store's service availability and, when the server allows it, an editor for its
 * auto-reply settings. onCreate reads the store and conversation ids from the intent, reload
 * fetches availability by conversation when one is set or else by store, and render builds a
 * status card and a configuration card. Weekly hours live in one mutable list shared by redraw and
 * hourForm, and redraw rebuilds the rows after each edit. Saving builds the request twice: first
 * without an operation id to derive one from the content, then with that id for the PATCH.
 */
package com.elvozo.app.chat.ui

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner

import com.elvozo.app.nativeapp.NativeDateTimePicker

import java.time.LocalTime
import java.util.Locale
import java.util.UUID

class NativeServiceAvailabilityActivity : NativePrivatePanelActivity() {
    private var storeId = 0L
    private var cid = 0L
    private val operations = NativeTaskOperationBook()
    companion object {
        // Both ids default to 0, and reload fetches nothing unless at least one of them is
        // positive.
        fun intent(context: Context, storeId: Long = 0L, cid: Long = 0L): Intent =
            Intent(context, NativeServiceAvailabilityActivity::class.java)
                .putExtra("store_id", storeId).putExtra("conversation_id", cid)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storeId = intent.getLongExtra("store_id", 0)
        cid = intent.getLongExtra("conversation_id", 0)
        page("营业与状态回复")
    }

    override fun reload() {
        if (storeId <= 0L && cid <= 0L) return
        read({
            // The conversation id wins when both are set: with cid 7 and storeId 3, the
            // conversation 7 path is used.
            val path = if (cid > 0L) "/api/business/store-service/conversations/$cid/availability" else
                "/api/business/stores/$storeId/service-availability"
            NativeAvailabilityData.parse(objectCall(path))
        }) { value ->
            storeId = value.storeId
            render(value)
        }
    }

    private fun render(value: NativeAvailability) {
        card().also {
            it.addView(label(value.storeName, 18f))
            it.addView(label(value.label))
            value.nextAvailableAt?.let { time -> it.addView(label("预计恢复：${NativePrivatePanelData.date(time)}")) }
            it.addView(label(if (value.accepting) "可接待新事项" else "暂不接新事项，原有事项仍需处理"))
        }
        if (!value.canConfigure) return
        // When canConfigure is true, a configuration must be present; checkNotNull throws if it is
        // null.
        val configuration = checkNotNull(value.configuration)
        card().also { box ->
            box.addView(label("营业配置", 18f))
            val enabled = CheckBox(this).apply { text = "启用状态自动回复"; textSize = 16f; minHeight = dp(48)
                isChecked = configuration.enabled }
            box.addView(enabled)
            val mode = Spinner(this).apply { minimumHeight = dp(48); adapter = ArrayAdapter(context,
                android.R.layout.simple_spinner_dropdown_item, NativeAvailabilityData.modes.values.toList())
                // Spinner entries follow the iteration order of the modes map, so a position maps
                // back to its key by the same index; a mode not in the map gives indexOf -1.
                setSelection(NativeAvailabilityData.modes.keys.indexOf(configuration.mode)) }
            box.addView(mode)
            val text = field(box, "状态回复（留空使用安全模板）", configuration.replyText, 500)
            val next = NativeDateTimePicker.add(this, box, "预计恢复时间", configuration.nextAvailableAt ?: "", "未确定")
            // Edits go into this copy, and only the save button sends it.
            val hours = configuration.hours.toMutableList()
            val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            // Shared by the text watcher and the save click; empty or non-numeric text becomes 0.
            var interval = configuration.intervalSeconds
            advanced(box, "每周时间与高级设置") {
                addView(list); redraw(list, hours)
                addView(button("添加营业时段") {
                    // Throws on the 15th slot, so the list holds at most 14 entries.
                    require(hours.size < 14) { "最多14个时段" }
                    hourForm(null) { edited ->
                        if (edited != null) { hours.add(edited); redraw(list, hours) }
                    }
                })
                val intervalField = field(this, "同一客户状态回复间隔（秒）", interval.toString(), 5)
                    .apply { inputType = InputType.TYPE_CLASS_NUMBER }
                intervalField.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        interval = s.toString().toLongOrNull() ?: 0L
                    }
                    override fun afterTextChanged(s: Editable?) {}
                })
                addView(label("自动回复不证明收款、出票或任务完成；关闭自动回复不改变营业状态。"))
            }
            box.addView(primaryButton("保存营业配置") {
                // The operation id is derived from the request content without its own id field.
                val draft = NativeAvailabilityData.update(value, UUID.randomUUID().toString(), enabled.isChecked,
                    NativeAvailabilityData.modes.keys.elementAt(mode.selectedItemPosition), text.text.toString(),
                    hours, next.raw.ifBlank { null }, interval)
                // Drops the throwaway UUID, so only the content, store and version go into
                // operations.id.
                draft.remove("operationId")
                val id = operations.id("availability", storeId, configuration.version, draft)
                // The request is rebuilt from the same inputs, now carrying the derived id.
                val request = NativeAvailabilityData.update(value, id, enabled.isChecked,
                    NativeAvailabilityData.modes.keys.elementAt(mode.selectedItemPosition), text.text.toString(),
                    hours, next.raw.ifBlank { null }, interval)
                // The response must name the same store, or require throws inside the write block.
                write({ require(NativeAvailabilityData.parse(objectCall("/api/business/stores/$storeId/service-availability", "PATCH", request)).storeId == storeId); "营业配置已保存" })
            })
        }
    }

    private fun redraw(layout: LinearLayout, hours: MutableList<NativeWeeklyHours>) {
        layout.removeAllViews()
        hours.forEachIndexed { index, item ->
            val day = listOf("一", "二", "三", "四", "五", "六", "日")[item.day - 1]
            // Zero-padded HH:mm strings sort like times, so end "02:00" before start "22:00" marks
            // a slot that ends the next day.
            val crossDay = if (item.end < item.start) "（次日）" else ""
            layout.addView(button("周$day ${item.start}—${item.end}${crossDay} · 编辑") {
                hourForm(item) { edited ->
                    if (edited == null) hours.removeAt(index) else hours[index] = edited
                    redraw(layout, hours)
                }
            })
        }
    }

    private fun hourForm(current: NativeWeeklyHours?, save: (NativeWeeklyHours?) -> Unit) {
        val form = form()
        // A new slot starts as 09:00–21:00.
        var start = current?.start ?: "09:00"
        var end = current?.end ?: "21:00"
        val day = Spinner(this).apply { minimumHeight = dp(48); adapter = ArrayAdapter(context,
            android.R.layout.simple_spinner_dropdown_item, listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日"))
            // Spinner positions are day minus 1, so a new slot defaults to Monday.
            setSelection((current?.day ?: 1) - 1) }
        form.addView(day)
        form.addView(timeButton("开始", start) { start = it })
        form.addView(timeButton("结束", end) { end = it })
        val delete = CheckBox(this).apply { text = "删除这个时段"; textSize = 16f; minHeight = dp(48)
            // Deleting is offered only when an existing slot is being edited.
            visibility = if (current == null) View.GONE else View.VISIBLE }
        form.addView(delete)
        confirm("每周营业时段", form, closeAfter = true) {
            // If validateHours throws, save is not called for this slot.
            val item = if (delete.isChecked) null else NativeWeeklyHours(day.selectedItemPosition + 1,
                start, end).also { NativeAvailabilityData.validateHours(listOf(it)) }
            save(item)
        }
    }

    private fun timeButton(title: String, value: String, set: (String) -> Unit): Button {
        val button = button("$title $value") {}
        // The time is read back from the label after the first space, so "开始 09:30" gives 09:30;
        // this only works while the title has no space.
        button.setOnClickListener { val time = LocalTime.parse(button.text.toString().substringAfter(' '))
            // Locale.ROOT with zero padding gives 24-hour text such as 7 and 5 as "07:05", which
            // LocalTime.parse reads back and the string comparison in redraw relies on.
            TimePickerDialog(this, { _, hour, minute -> val text = "%02d:%02d".format(Locale.ROOT, hour, minute)
                set(text); button.text = "$title $text" }, time.hour, time.minute, true).show() }
        return button
    }
}
