/*
 * Builds a vertical form for a marketing video workflow: rows of buttons, three parameter
 * spinners, a link or prompt toggle, a multi-line editor, an optional notice and a final generate
 * button. Results leave only through callbacks: each keystroke goes to onInput, each user-changed
 * spinner goes to onSetting(key, value), and each button click goes to onAction(label). Buttons
 * are kept by label in actions and spinners in parameters, so update() can enable, fade and
 * relabel them from the caller's state. Theme lambdas read colors through a getter, so they take
 * whatever palette is current when they run.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appHintColor
import com.elvozo.app.theme.appTextColor

import kotlin.math.ceil

import org.json.JSONObject

internal class NativeProfessionalMarketingWorkbench(
    context: Context,
    settings: JSONObject,
    initialText: String,
    inputKind: String,
    showingCopy: Boolean,
    policyNotice: String = "",
    private val onInput: (String) -> Unit,
    private val onSetting: (String, String) -> Unit,
    onAction: (String) -> Unit,
) : LinearLayout(context) {
    /**
     * A getter rather than a stored value, so each access reads
     * NativeProfessionalMarketingStyle.colors again instead of keeping a copy made at
     * construction.
     */
    private val colors get() = NativeProfessionalMarketingStyle.colors
    /**
     * Keyed by button label in insertion order. A second button with the same label would replace
     * the first entry, and update() would then control only the newer button.
     */
    private val actions = linkedMapOf<String, Button>()
    /**
     * Every spinner made by choice() is added here, so update() can disable all parameters
     * together.
     */
    private val parameters = mutableListOf<Spinner>()
    private val editorLabel: TextView
    private val policyNoticeView: TextView
    val editor: EditText

    init {
        orientation = VERTICAL
        row("素材与克隆").apply {
            listOf("官方模板", "上传素材", "主克隆").forEach { label ->
                action(label) { onAction(label) }
            }
        }
        row("制作参数").apply {
            val activePlatforms = NativeProfessionalMarketingOptions.platforms
            choice("平台", "platform", activePlatforms, settings.optString("platform").ifBlank { "抖音" })
            // Defaults to 10 and is clamped to 4..60. A stored 12 joins the presets, and sorting
            // puts it between 10 and 15. A stored 90 becomes 60, and distinct() drops the repeat.
            val currentDuration = settings.optInt("duration", 10).coerceIn(4, 60)
            val durations = (listOf(4, 5, 6, 8, 10, 15, 20, 30, 40, 60) + currentDuration)
                .distinct()
                .sorted()
            // The values list holds bare numbers, which are what onSetting receives. The names
            // list adds the seconds suffix for display only.
            choice(
                "时长",
                "duration",
                durations.map(Int::toString),
                currentDuration.toString(),
                durations.map { "${it}秒" },
            )
            // The lottery options depend on the auth snapshot taken at construction and are not
            // refreshed later. The fallback value is used only when the key is absent.
            choice(
                "彩种",
                "lotteryPlay",
                NativeProfessionalMarketingOptions.lotteriesFor(AuthStore.snapshot().lotteryVersion),
                settings.optString("lotteryPlay", "自动匹配"),
            )
        }
        row("链接与提示词").apply {
            // The selected styling for these two buttons is fixed from inputKind at construction.
            // update() changes only enabled state and alpha, not which one looks selected.
            action("粘贴链接", inputKind == "link") { onAction("粘贴链接") }
            action("提示词", inputKind != "link") { onAction("提示词") }
            action("提取文案") { onAction("提取文案") }
        }
        editorLabel = TextView(context).apply {
            // showingCopy takes precedence over inputKind, so copy mode shows the copy label even
            // when inputKind is "link".
            text = when {
                showingCopy -> "文案 · 可直接修改"
                inputKind == "link" -> "粘贴视频分享链接"
                else -> "输入提示词"
            }
            textSize = 13f
            appTextColor { colors.muted }
            setPadding(0, dp(10), 0, dp(6))
        }
        addView(editorLabel)
        editor = EditText(context).apply {
            contentDescription = "链接、提示词或文案"
            setText(initialText)
            hint = when {
                showingCopy -> "在这里校对文案"
                inputKind == "link" -> "粘贴视频分享链接后，点击提取文案"
                else -> "例如：写一段门店便民服务的温暖文案"
            }
            textSize = 16f
            minLines = 6
            minimumHeight = dp(172)
            gravity = Gravity.TOP
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            appTextColor { colors.text }
            appHintColor { colors.muted }
            appBackground { background(colors.field, colors.border) }
            setPadding(dp(12), dp(12), dp(12), dp(12))
            // The watcher is attached after setText(initialText), so the initial text does not
            // call onInput. Only later edits do, and each one sends the full current text.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    onInput(s?.toString().orEmpty())
                }
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        addView(editor, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        policyNoticeView = TextView(context).apply {
            text = policyNotice
            textSize = 12f
            appTextColor { colors.accent }
            setPadding(0, dp(7), 0, dp(2))
            // GONE rather than INVISIBLE, so an empty notice takes no space in the layout.
            visibility = if (policyNotice.isBlank()) GONE else VISIBLE
        }
        addView(policyNoticeView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        row("文案确认与制作").apply {
            action("生成视频") { onAction("生成视频") }
        }
    }

    /**
     * Applies the same blank-means-hidden rule as construction.
     */
    fun updatePolicyNotice(text: String) {
        policyNoticeView.text = text
        policyNoticeView.visibility = if (text.isBlank()) GONE else VISIBLE
    }

    fun update(
        hasCopy: Boolean,
        timingCurrent: Boolean,
        busy: Boolean,
        canVideo: Boolean,
        copyRunning: Boolean,
    ) {
        // While busy or while copy extraction is running, the editor and all parameters are
        // locked. For example, busy=false, copyRunning=false, hasCopy=true and canVideo=false
        // leaves every button enabled except "生成视频", which is drawn at 0.55 alpha.
        editor.isEnabled = !busy && !copyRunning
        parameters.forEach { it.isEnabled = !busy && !copyRunning }
        actions.forEach { (label, button) ->
            button.isEnabled = !busy && !copyRunning && (label != "生成视频" || (hasCopy && canVideo))
            button.alpha = if (button.isEnabled) 1f else 0.55f
        }
        // The buttons stay keyed by their original labels, so these lookups still work after the
        // displayed text has changed to the progress wording.
        actions["提取文案"]?.text = if (copyRunning) "正在提取…" else "提取文案"
        actions["生成视频"]?.text = if (busy) "处理中…" else "生成视频"
    }

    /**
     * The LayoutParams argument is built before addView runs, so childCount does not yet include
     * the new row. The first child therefore gets no top margin and every later row gets 10dp.
     */
    private fun row(description: String): NativeMarketingActionFlow =
        NativeMarketingActionFlow(context).apply {
            contentDescription = description
            this@NativeProfessionalMarketingWorkbench.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = if (this@NativeProfessionalMarketingWorkbench.childCount == 0) 0 else dp(10)
            })
        }

    /**
     * Creates a button, registers it in actions under its label, and adds it to the row. Only
     * "生成视频" is styled as primary; selected buttons get the wash fill with an accent border.
     */
    private fun NativeMarketingActionFlow.action(
        label: String,
        selected: Boolean = false,
        click: () -> Unit,
    ) {
        val button = Button(context).apply {
            text = label
            contentDescription = label
            textSize = 14f
            isAllCaps = false
            minWidth = 0
            minimumWidth = 0
            minHeight = dp(48)
            minimumHeight = dp(48)
            stateListAnimator = null
            setPadding(dp(10), dp(6), dp(10), dp(6))
            val primary = label == "生成视频"
            appTextColor { if (primary) colors.onPrimary else if (selected) colors.accent else colors.text }
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            appBackground {
                RippleDrawable(
                    ColorStateList.valueOf(colors.wash),
                    background(
                        when {
                            primary -> colors.primary
                            selected -> colors.wash
                            else -> colors.field
                        },
                        if (selected) colors.accent else colors.border,
                    ),
                    null,
                )
            }
            setOnClickListener { click() }
        }
        actions[label] = button
        addView(button)
    }

    /**
     * values and names are indexed by the same position, so they must have the same length and
     * order. The spinner displays names, while selection lookup and onSetting use values.
     */
    private fun NativeMarketingActionFlow.choice(
        label: String,
        key: String,
        values: List<String>,
        current: String,
        names: List<String> = values,
    ) {
        val group = LinearLayout(context).apply {
            orientation = VERTICAL
        }
        group.addView(TextView(context).apply {
            text = label
            textSize = 12f
            appTextColor { colors.muted }
            setPadding(dp(2), 0, 0, dp(4))
        })
        val spinner = Spinner(context).apply {
            contentDescription = label
            minimumHeight = dp(48)
            adapter = object : ArrayAdapter<String>(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                names,
            ) {
                // The collapsed view is built fresh on each call, ignoring convertView. It is
                // single-line, not ellipsized and carries the chevron; fitSelection measures this
                // same view to size the spinner.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                    TextView(context).apply {
                        text = names[position]
                        setSingleLine(true)
                        ellipsize = null
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        gravity = Gravity.CENTER_VERTICAL
                        appTextColor { colors.text }
                        textSize = 14f
                        setPadding(dp(8), 0, dp(8), 0)
                        compoundDrawablePadding = dp(8)
                        setCompoundDrawables(null, null, chevron(), null)
                    }

                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                    (super.getDropDownView(position, convertView, parent) as TextView).apply {
                        appTextColor { colors.text }
                        textSize = 16f
                        minimumHeight = dp(48)
                        appBackgroundColor { colors.field }
                    }
            }
            // An unknown current value gives indexOf -1, which becomes position 0. The first
            // option is then shown without being reported through onSetting.
            setSelection(values.indexOf(current).coerceAtLeast(0))
            parameters += this
            // Sets both the popup's background and the spinner's own background from the same
            // rounded shape.
            appBackground {
                setPopupBackgroundDrawable(background(colors.field, colors.border))
                background(colors.field, colors.border)
            }
        }
        group.addView(spinner, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            dp(48),
        ))
        addView(group)
        // Sizes the spinner to its initial selection before any selection callback arrives.
        fitSelection(spinner, spinner.selectedItemPosition)
        // A Spinner reports its initial selection through onItemSelected once it is laid out. The
        // first callback is swallowed so construction does not send stored settings back through
        // onSetting, but it still resizes the spinner.
        var initialized = false
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                fitSelection(spinner, position)
                if (!initialized) { initialized = true; return }
                onSetting(key, values[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    /**
     * The width is the text width rounded up plus compound padding. The right compound padding
     * includes the 8dp padding, the 12dp chevron and the 8dp drawable gap. At density 2, text
     * measuring 60.3px gives 61 + 16 + 56 = 133px, plus the spinner's own padding. The height
     * stays 48dp.
     */
    private fun fitSelection(spinner: Spinner, position: Int) {
        val text = spinner.adapter.getView(position, null, spinner) as TextView
        val width = ceil(text.paint.measureText(text.text.toString())).toInt() +
            text.compoundPaddingLeft + text.compoundPaddingRight
        spinner.layoutParams = LinearLayout.LayoutParams(
            width + spinner.paddingLeft + spinner.paddingRight,
            dp(48),
        )
    }

    /**
     * dp() truncates, so at density 0.75 a 1dp stroke would be 0px; coerceAtLeast keeps it at
     * least one pixel.
     */
    private fun background(fill: Int, stroke: Int) = GradientDrawable().apply {
        setColor(fill)
        setStroke(dp(1).coerceAtLeast(1), stroke)
        cornerRadius = dp(8).toFloat()
    }

    /**
     * Draws a downward V from 10% across and 35% down, to the centre at 70% down, then to 90%
     * across. Paint color is re-read in draw, so the chevron follows the current palette.
     */
    internal fun chevron(): Drawable = object : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.muted
            style = Paint.Style.STROKE
            strokeWidth = dp(1).toFloat().coerceAtLeast(1f)
        }

        override fun draw(canvas: Canvas) {
            paint.color = colors.muted
            canvas.drawPath(android.graphics.Path().apply {
                moveTo(bounds.left + bounds.width() * .1f, bounds.top + bounds.height() * .35f)
                lineTo(bounds.exactCenterX(), bounds.top + bounds.height() * .7f)
                lineTo(bounds.right - bounds.width() * .1f, bounds.top + bounds.height() * .35f)
            }, paint)
        }

        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
        @Deprecated("Android Drawable contract")
        override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
    }.apply { setBounds(0, 0, dp(12), dp(12)) }

    /**
     * Truncates toward zero: 10dp at density 2.625 gives 26.25, which becomes 26px.
     */
    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
