/*
 * Builds a vertical Android form from a list of field definitions, adding one labelled widget per
 * field in list order and registering a reader closure for each field key. Callers later pull
 * values through value() or data(). These run the readers, so validation happens only at read time
 * and throws with a user-facing message on bad input. The inputs map exposes widgets for change
 * hooks and secret clearing. permissions() can be called repeatedly to rebuild one checkbox block
 * whose reader sits under the key "permissions". Date-time values are shown and picked in the
 * Asia/Shanghai zone.
 */
package com.elvozo.app.nativeapp.admin

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appHintColor
import com.elvozo.app.theme.appTextColor

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

import org.json.JSONArray
import org.json.JSONObject

/** 根据字段定义动态构建的表单。 */
internal class NativeAdminForm(val host: NativeAdminActivity, fields: List<AdminField>) {
    /**
     * Root container; every label, input, note and the permissions block is appended here in call
     * order.
     */
    val view = LinearLayout(host)
    /**
     * Insertion-ordered widget per field key, used by changed() and clearSecrets(); permission
     * checkboxes are not stored here.
     */
    val inputs = linkedMapOf<String, View>()
    private val specs = fields.associateBy { it.key }
    /**
     * One closure per key that validates and returns the JSON-ready value. data() walks these in
     * insertion order, so "permissions" comes after the fields and keeps its slot on later
     * rebuilds.
     */
    private val readers = linkedMapOf<String, () -> Any?>()
    /**
     * Rebuilt on each permissions() call; holds only catalog keys that passed allowedPermission.
     */
    private val permissionBoxes = linkedMapOf<String, CheckBox>()

    /**
     * Created on the first permissions() call and reused, so later calls refresh one block in
     * place instead of appending another.
     */
    private var permissionsHost: LinearLayout? = null

    init {
        view.orientation = LinearLayout.VERTICAL
        view.setPadding(host.px(18), host.px(4), host.px(18), host.px(18))
        // With a duplicate key, both widgets are shown, but the later field replaces the earlier
        // one in inputs, readers and specs.
        fields.forEach(::add)
    }

    private fun fieldSurface(radius: Int = 10) = GradientDrawable().apply {
        setColor(AppColors.field)
        cornerRadius = host.px(radius).toFloat()
        // coerceAtLeast(1) keeps the border at least one pixel wide whatever px(1) returns.
        setStroke(host.px(1).coerceAtLeast(1), AppColors.border)
    }

    private fun label(field: AdminField) = host.caption(field.label, 13).also {
        it.appTextColor { AppColors.muted }
        it.setTypeface(Typeface.DEFAULT_BOLD)
        it.setPadding(host.px(2), host.px(9), host.px(2), host.px(5))
    }

    private fun fieldParams(bottom: Int = 10): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = host.px(bottom)
        }
    }

    private fun add(field: AdminField) {
        // Checkboxes carry their own text, so only non-boolean fields get a separate label above
        // them.
        if (field.kind != AdminKind.BOOLEAN) view.addView(label(field))
        when (field.kind) {
            AdminKind.BOOLEAN -> {
                val box = CheckBox(host).apply {
                    text = field.label
                    textSize = 15f
                    // Only a literal true checks the box; a string such as "true" or
                    // JSONObject.NULL leaves it unchecked.
                    isChecked = field.value == true
                    appControlTheme()
                    minHeight = host.px(48)
                    minimumHeight = host.px(48)
                    setPadding(host.px(2), host.px(4), 0, host.px(4))
                    setTypeface(Typeface.DEFAULT_BOLD)
                }
                inputs[field.key] = box
                view.addView(box, fieldParams(8))
                // For a required boolean, an unchecked box fails on read, so required acts as a
                // must-confirm flag.
                readers[field.key] = {
                    if (field.required && !box.isChecked) throw IllegalArgumentException("请确认：${field.label}")
                    box.isChecked
                }
            }
            AdminKind.CHOICE -> {
                val spinner = Spinner(host)
                spinner.minimumHeight = host.px(48)
                spinner.contentDescription = field.label
                spinner.setPadding(host.px(10), 0, host.px(10), 0)
                spinner.appBackground { fieldSurface() }
                val choices = field.options
                spinner.adapter = ArrayAdapter(host, android.R.layout.simple_spinner_dropdown_item, choices.map { it.second })
                // Matches the value's string form against each choice's first element; no match or
                // a null value gives -1, which is raised to 0 so the first choice is preselected.
                spinner.setSelection(choices.indexOfFirst { it.first == field.value?.toString() }.coerceAtLeast(0))
                inputs[field.key] = spinner
                view.addView(spinner, fieldParams())
                // Returns the code of the selected pair, not its display text; throws only when
                // the position has no choice, as with an empty list.
                readers[field.key] = {
                    choices.getOrNull(spinner.selectedItemPosition)?.first ?: throw IllegalStateException("请选择${field.label}")
                }
            }
            else -> {
                val input = EditText(host).apply {
                    textSize = 16f
                    minHeight = host.px(48)
                    minimumHeight = host.px(48)
                    contentDescription = field.label
                    hint = "请输入${field.label}"
                    setPadding(host.px(12), host.px(9), host.px(12), host.px(9))
                    appTextColor { AppColors.text }
                    appHintColor { AppColors.muted }
                    appBackground { fieldSurface() }
                    // Set before setText, so an initial value longer than field.maxLength is also cut
                    // to that length.
                    filters = arrayOf(InputFilter.LengthFilter(field.maxLength))
                    setInputType(when (field.kind) {
                        AdminKind.INTEGER -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                        AdminKind.MONEY -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                        AdminKind.PASSWORD -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        AdminKind.LONG_TEXT -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        else -> InputType.TYPE_CLASS_TEXT
                    })
                    // A date-time is converted from an offset timestamp to Shanghai local time for
                    // display; other kinds show their value as text, with null or JSONObject.NULL
                    // becoming empty.
                    val initial = if (field.kind == AdminKind.DATE_TIME) localTime(field.value?.toString().orEmpty())
                    else field.value?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()
                    setText(initial)
                    if (field.kind == AdminKind.PASSWORD) {
                        // Password text is left out of saved view state and excluded from
                        // autofill.
                        isSaveEnabled = false
                        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                    }
                    if (field.kind == AdminKind.LONG_TEXT) { minLines = 3; maxLines = 12; gravity = Gravity.TOP }
                }
                inputs[field.key] = input
                view.addView(input, fieldParams())
                if (field.kind in setOf(AdminKind.DATE_TIME, AdminKind.DATE)) {
                    // Not focusable, so a tap opens the pickers instead of the keyboard; the clear
                    // button added below is how the field is emptied.
                    input.isFocusable = false
                    input.setOnClickListener {
                        // A value holding only a date does not parse as a LocalDateTime, so such
                        // fields open at the current Shanghai date and time.
                        val current = runCatching { LocalDateTime.parse(input.text.toString()) }.getOrElse { LocalDateTime.now(ZoneId.of("Asia/Shanghai")) }
                        // The picker month is zero-based, hence minus one here and plus one in the
                        // callback. DATE stores an ISO date. DATE_TIME then opens a 24-hour time
                        // picker and stores an ISO local date-time without seconds.
                        DatePickerDialog(host, { _, y, m, d ->
                            if (field.kind == AdminKind.DATE) input.setText(LocalDate.of(y, m + 1, d).toString())
                            else TimePickerDialog(host, { _, hour, minute -> input.setText(LocalDateTime.of(y, m + 1, d, hour, minute).toString()) }, current.hour, current.minute, true).show()
                        }, current.year, current.monthValue - 1, current.dayOfMonth).show()
                    }
                    view.addView(host.command("清空${field.label}") { input.setText("") })
                }
                // Password and long text keep surrounding whitespace; all other kinds are trimmed
                // before checks.
                readers[field.key] = {
                    val raw = input.text.toString()
                    val text = if (field.kind == AdminKind.PASSWORD || field.kind == AdminKind.LONG_TEXT) raw else raw.trim()
                    if (field.required && text.isBlank()) throw IllegalArgumentException("请填写${field.label}")
                    when {
                        // Empty numeric and date fields read as JSONObject.NULL rather than an
                        // empty string.
                        text.isBlank() && field.kind in setOf(AdminKind.INTEGER, AdminKind.MONEY, AdminKind.DATE_TIME, AdminKind.DATE) -> JSONObject.NULL
                        field.kind == AdminKind.INTEGER -> (text.toLongOrNull() ?: throw IllegalStateException("${field.label}须为整数")).also {
                            // Bounds are inclusive: with min 1 and max 10, "0" and "11" fail and
                            // "10" passes.
                            if ((field.min != null && it < field.min) || (field.max != null && it > field.max)) throw IllegalArgumentException("${field.label}超出允许范围")
                        }
                        field.kind == AdminKind.MONEY -> (text.toBigDecimalOrNull() ?: throw IllegalStateException("${field.label}金额无效")).let {
                            // The cap is field.max, or 1,000,000 when max is null. "12.50" passes
                            // and the original text is returned; "12.505" fails on scale and "-1"
                            // on sign.
                            if (it.signum() < 0 || it.scale() > 2 || it > BigDecimal(field.max ?: 1_000_000L)) throw IllegalArgumentException("${field.label}须为非负金额，最多两位小数")
                            text
                        }
                        else -> text
                    }
                }
            }
        }
    }

    /**
     * Runs the key's reader, so it validates and may throw; an unknown key, null or
     * JSONObject.NULL gives an empty string.
     */
    fun value(key: String): String {
        val value = readers[key]?.invoke()
        return if (value == null || value == JSONObject.NULL) "" else value.toString()
    }

    /**
     * Runs every reader in order; the first failing field throws, so no partial object is
     * returned.
     */
    fun data() = JSONObject().also { json -> readers.forEach { (key, read) -> json.put(key, read()) } }

    /**
     * Appends a muted caption after whatever the form holds so far.
     */
    fun note(value: String) {
        val caption = host.caption(value, 13).apply {
            setPadding(host.px(12), host.px(10), host.px(12), host.px(10))
            appTextColor { AppColors.muted }
            appBackground { fieldSurface(9) }
        }
        view.addView(caption, fieldParams(12))
    }

    /** 候选权限目录由调用方传入，并按版本过滤。 */
    fun permissions(catalog: List<JSONObject>, selected: List<String>, version: String) {
        val box = permissionsHost ?: LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(host.px(12), host.px(10), host.px(12), host.px(8))
            appBackground { fieldSurface(10) }
            permissionsHost = this
            view.addView(this, fieldParams(12))
        }
        // Clearing the views and the map together keeps them in step, so boxes from an earlier
        // catalog are neither shown nor read.
        box.removeAllViews()
        permissionBoxes.clear()
        box.addView(host.caption("开通权限", 15).apply { appTextColor { AppColors.text }; setTypeface(Typeface.DEFAULT_BOLD); setPadding(0, 0, 0, host.px(6)) })
        catalog.forEach { item ->
            val key = item.str("key")
            // A selected key that the version disallows gets no box and so drops out of the
            // result.
            if (!allowedPermission(key, version)) return@forEach
            permissionBoxes[key] = CheckBox(host).apply {
                text = item.str("name", key); textSize = 15f; isChecked = key in selected
                minHeight = host.px(48); minimumHeight = host.px(48)
                appControlTheme()
                setPadding(0, host.px(4), 0, host.px(4))
                box.addView(this)
            }
        }
        // Reads the live map, so it reflects the latest permissions() call; checked keys come out
        // in catalog order.
        readers["permissions"] = { JSONArray(permissionBoxes.filterValues { it.isChecked }.keys.toList()) }
    }

    /**
     * Same selection as the "permissions" reader; empty before permissions() has run.
     */
    fun selectedPermissions(): List<String> = permissionBoxes.filterValues { it.isChecked }.keys.toList()

    /**
     * Only checkbox and spinner fields get the hook; other widgets and unknown keys are ignored,
     * and a later call replaces the earlier listener.
     */
    fun changed(key: String, action: () -> Unit) {
        (inputs[key] as? CheckBox)?.setOnCheckedChangeListener { _, _ -> action() }
        (inputs[key] as? Spinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Skips the first onItemSelected, so the selection set during construction does not
            // fire action.
            private var initial = true
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { if (initial) initial = false else action() }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    fun clearSecrets() {
        specs.values.filter { it.kind == AdminKind.PASSWORD }.forEach { (inputs[it.key] as? EditText)?.setText("") }
    }

    companion object {
        /**
         * Blank or literal "null" yields empty. Otherwise the value is read as an offset
         * timestamp, moved to Shanghai time and cut to minutes, so a UTC time of 10:30:45 shows as
         * 18:30. Unparseable input keeps its first 16 characters.
         */
        fun localTime(value: String): String = if (value.isBlank() || value == "null") "" else runCatching {
            OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.of("Asia/Shanghai")).toLocalDateTime().withSecond(0).withNano(0).toString()
        }.getOrDefault(value.take(16))

        fun allowedPermission(key: String, version: String): Boolean {
            // Keys without the "lottery." prefix are always allowed.
            if (!key.startsWith("lottery.")) return true
            val lottery = key.split('.').getOrNull(1)
            // Checks the second dot-separated segment: "dual" allows all, "welfare" only the first
            // set, any other version the second. "lottery.ssq.x" passes under "welfare" and fails
            // under other non-dual versions.
            return version == "dual" || (if (version == "welfare") setOf("fc3d", "ssq", "kl8") else setOf("pl3", "pl5", "dlt", "jc")).contains(lottery)
        }
    }
}

// Field builders keep schema definitions declarative.
internal fun number(key: String, label: String, value: Any? = "", min: Long? = 0, maximum: Long? = 100_000) =
    AdminField(key, label, value, AdminKind.INTEGER, min = min, max = maximum)

/**
 * Unlike number, the bounds are fixed at 0 to 1,000,000 and cannot be overridden by callers.
 */
internal fun money(key: String, label: String, value: Any? = "", required: Boolean = false) =
    AdminField(key, label, value, AdminKind.MONEY, required, min = 0, max = 1_000_000)

/**
 * The vararg option pairs are copied into a list in the order given.
 */
internal fun choice(key: String, label: String, value: String, vararg options: Pair<String, String>) =
    AdminField(key, label, value, AdminKind.CHOICE, options = options.toList())

internal fun flag(key: String, label: String, value: Boolean = false, required: Boolean = false) =
    AdminField(key, label, value, AdminKind.BOOLEAN, required)

internal fun date(key: String, label: String, value: Any? = "", required: Boolean = false) =
    AdminField(key, label, value, AdminKind.DATE_TIME, required)
