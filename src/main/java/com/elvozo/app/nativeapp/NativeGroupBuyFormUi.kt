/*
 * Builds the bottom-sheet dialogs for a group-buy form: editing, read-only panels, registration, a
 * choice picker, a date-time picker, an explanation and a failure notice. Every sheet is assembled
 * by sheet(), which stacks a grab bar, a title row with a close button, a height-capped scroll
 * area holding the caller's view and an optional action row, then styles the dialog window and
 * pads it for system bars and the keyboard. Open dialogs are kept in one shared set so dismissAll
 * can close them together. Colors are given as lambdas that read AppTheme.colors for the view's
 * context.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.R as AppCompatR
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.window.layout.WindowMetricsCalculator
import com.elvozo.app.R
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appImageTint
import com.elvozo.app.theme.appTextColor
import java.time.LocalDateTime

/**
 * Holds the activity that owns every dialog and view made here, so one instance serves one screen.
 */
class NativeGroupBuyFormUi(private val activity: Activity) {
    /**
     * Each sheet is added just after its dismiss listener is set and removed by that listener, so
     * the set holds only sheets not yet dismissed.
     */
    private val dialogs = mutableSetOf<Dialog>()
    /**
     * The AppCompat base theme is chosen from the dark flag on first use and then cached by lazy,
     * so a later theme switch does not change spinners built afterwards.
     */
    private val choiceContext by lazy {
        val base = if (AppTheme.colors(activity).mode.isDark)
            AppCompatR.style.Theme_AppCompat else AppCompatR.style.Theme_AppCompat_Light
        ContextThemeWrapper(activity, base)
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; at density 2.75 a value of 12
     * gives 33.5, which becomes 33.
     */
    fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The stroke color defaults to the fill, so the 1 dp border blends in unless a separate line
     * color is given; radius is in dp.
     */
    fun shape(fill: Int, line: Int = fill, radius: Int = 12) =
        GradientDrawable().apply {
            setColor(fill); cornerRadius = dp(radius).toFloat(); setStroke(dp(1), line)
        }

    /**
     * Sets text and size in sp, and binds the text color to the theme's text color.
     */
    private fun label(view: TextView, value: String, size: Float = 14f) {
        view.text = value
        view.textSize = size
        appTextColor(view) { AppTheme.colors(view.context).text }
    }

    /**
     * A primary button swaps the roles of the colors: panel-colored text on a text-colored fill.
     */
    private fun button(value: String, primary: Boolean = false, action: () -> Unit) =
        Button(activity).apply {
            label(this, value)
            isAllCaps = false
            minimumHeight = dp(48)
            minHeight = dp(48)
            // Removing the state animator and elevation drops the default raised shadow, so the
            // button is drawn flat on its ripple shape.
            stateListAnimator = null
            elevation = 0f
            setPadding(dp(12), dp(8), dp(12), dp(8))
            appTextColor(this) { AppTheme.colors(context).let { if (primary) it.panel else it.text } }
            appBackground(this) {
                AppTheme.colors(context).let {
                    RippleDrawable(
                        ColorStateList.valueOf(it.border),
                        shape(if (primary) it.text else it.field),
                        null
                    )
                }
            }
            setOnClickListener { action() }
        }

    /**
     * Builds and shows one sheet and returns it; a null primary leaves out the action row; when
     * submit is given, the primary button passes itself to submit and confirm is not called;
     * otherwise it calls confirm with the dialog. The content is first detached from any old
     * parent, because addView fails on a view that already has one.
     */
    private fun sheet(
        title: String,
        content: View,
        primary: String?,
        secondary: String? = null,
        submit: ((View) -> Unit)? = null,
        confirm: (Dialog) -> Unit
    ): Dialog {
        (content.parent as? ViewGroup)?.removeView(content)
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(16))
            appBackground(this) {
                // The radii come in x,y pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the top two corners are rounded, fitting a sheet anchored
                // to the bottom edge.
                AppTheme.colors(context).panel.let { shape(it, it, 24).apply { cornerRadii = floatArrayOf(dp(24).toFloat(), dp(24).toFloat(), dp(24).toFloat(), dp(24).toFloat(), 0f, 0f, 0f, 0f) } }
            }
        }
        // A 32×4 dp bar in the border color, centered above the title.
        root.addView(View(activity).apply {
            appBackground(this) { shape(AppTheme.colors(context).border) }
        }, LinearLayout.LayoutParams(dp(32), dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(4)
        })
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
        }.also { row ->
            row.addView(TextView(activity).apply {
                label(this, title, 18f)
                typeface = Typeface.DEFAULT_BOLD
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(ImageButton(activity).apply {
                setImageResource(R.drawable.ic_editor_close)
                appImageTint(this) { AppTheme.colors(context).muted }
                appBackground(this) {
                    RippleDrawable(
                        ColorStateList.valueOf(AppTheme.colors(context).border),
                        ColorDrawable(Color.TRANSPARENT), null
                    )
                }
                setPadding(dp(14), dp(14), dp(14), dp(14))
                contentDescription = "关闭$title"
                setOnClickListener { dialog.dismiss() }
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
        })
        // Measurement example: window height 2400 px, density 3, top bar 80, bottom bar 60, no
        // keyboard, primary present gives a reserve of 80 + 60 + 516 = 656, so the scroller may
        // grow to 1744 px; the 108 dp reserve is used when there is no action row, and the cap
        // never drops below 80 dp.
        val scroller = object : ScrollView(activity) {
            // Caps the scroll area so the header and the action row stay on screen.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
                // Bars are counted even while hidden, so the cap does not jump when they show or
                // hide.
                val systemBars = insets?.getInsetsIgnoringVisibility(
                    WindowInsetsCompat.Type.systemBars()
                )
                val ime = insets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
                val reservedHeight = (systemBars?.top ?: 0) +
                    maxOf(systemBars?.bottom ?: 0, ime) +
                    dp(if (primary == null) 108 else 172)
                val height = (
                    WindowMetricsCalculator.getOrCreate()
                        .computeCurrentWindowMetrics(activity).bounds.height() - reservedHeight
                    ).coerceAtLeast(dp(80))
                super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
                )
            }
        }
        // The scroller has weight 1 with wrap-content height, so short content keeps the sheet
        // short while long content scrolls inside the cap.
        scroller.setFillViewport(false)
        scroller.addView(content)
        root.addView(
            scroller,
            LinearLayout.LayoutParams(-1, -2, 1f)
        )
        if (primary != null) {
            // lateinit lets the click lambda refer to the button it is attached to, since the
            // lambda is created before the assignment completes.
            lateinit var submitButton: Button
            submitButton = button(primary, true) {
                if (submit != null) submit(submitButton) else confirm(dialog)
            }
            root.addView(LinearLayout(activity).apply {
                isBaselineAligned = false
                // The secondary button only dismisses; it never calls submit or confirm.
                if (secondary != null) {
                    addView(button(secondary) {
                        dialog.dismiss()
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
                }
                addView(
                    submitButton,
                    LinearLayout.LayoutParams(0, -2, 1.6f)
                )
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        }
        dialog.setContentView(root)
        // The listener keeps the dialogs set in step with dismissals from any source: close icon,
        // secondary button, back press or dismissAll.
        dialog.setOnDismissListener { dialogs.remove(dialog) }
        dialogs += dialog
        dialog.show()
        // The window is styled after show(): transparent so only the rounded root shows, dimmed to
        // 0.42, pinned to the bottom, and at most 600 dp wide.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply { dimAmount = 0.42f }
            setGravity(Gravity.BOTTOM)
            setLayout(minOf(activity.resources.displayMetrics.widthPixels, dp(600)), WindowManager.LayoutParams.WRAP_CONTENT)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // With the decor no longer fitting system windows, the insets listener below must pad
            // the root for the bars and the keyboard itself.
            WindowCompat.setDecorFitsSystemWindows(this, false)
            AppTheme.applyWindow(this, AppTheme.colors(activity))
            ViewCompat.setOnApplyWindowInsetsListener(root) { _, api ->
                val bars = api.getInsets(WindowInsetsCompat.Type.systemBars())
                val ime = api.getInsets(WindowInsetsCompat.Type.ime())
                // The bottom padding uses whichever is taller, the navigation bar or the keyboard;
                // with a 48 px bar and a 900 px keyboard it becomes 16 dp + 900. The top inset is
                // not added because the sheet sits at the bottom.
                root.setPadding(
                    dp(20) + bars.left,
                    dp(8),
                    dp(20) + bars.right,
                    dp(16) + maxOf(bars.bottom, ime.bottom)
                )
                api
            }
            // Asks for an insets pass at once, so the padding is right before the user types
            // anything.
            ViewCompat.requestApplyInsets(root)
        }
        return dialog
    }

    /**
     * Save closes the sheet only when confirm returns true; false keeps it open with the content
     * as entered.
     */
    fun edit(title: String, content: View, confirm: () -> Boolean) {
        sheet(title, content, "保存") { dialog -> if (confirm()) dialog.dismiss() }
    }

    /**
     * With showCloseAction false there is no action row, so only the header close button
     * dismisses, and the scroll cap reserves 108 dp instead of 172.
     */
    fun present(title: String, content: View, showCloseAction: Boolean = true) =
        sheet(title, content, if (showCloseAction) "关闭" else null, confirm = Dialog::dismiss)

    /**
     * Submit gets the confirm button rather than the dialog; the sheet stays open until the caller
     * dismisses the returned dialog or the user cancels or closes it.
     */
    fun registration(title: String, content: View, submit: (View) -> Unit) =
        sheet(title, content, "确认登记", "取消", submit) {}

    /**
     * The spinner's click is replaced by a sheet of option buttons; the selection changes only
     * when its confirm button is pressed.
     */
    fun choice(title: String, values: List<String>): Spinner =
        object : AppCompatSpinner(choiceContext, 0) {
            override fun performClick(): Boolean {
                playSoundEffect(SoundEffectConstants.CLICK)
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)
                // Taps change only pending; closing the sheet without confirming leaves the
                // spinner's selection as it was.
                var pending = selectedItemPosition
                // One column if any option is longer than 8 characters or the font scale is above
                // 1.3, else two; with two columns, ["A","B","C"] lays out as [A, B] and [C].
                val columns = if (
                    values.any { it.length > 8 } || resources.configuration.fontScale > 1.3f
                ) 1 else 2
                val buttons = mutableListOf<Button>()
                val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                // Restyles every button from pending, so exactly one shows the accent colors and
                // the trailing check mark.
                fun render() {
                    buttons.forEachIndexed { index, item ->
                        item.isSelected = index == pending
                        item.text = values[index] + if (item.isSelected) "  ✓" else ""
                        appTextColor(item) {
                            AppTheme.colors(context).let { if (item.isSelected) it.accent else it.text }
                        }
                        appBackground(item) {
                            AppTheme.colors(context).let {
                                RippleDrawable(
                                    ColorStateList.valueOf(it.border),
                                    shape(
                                        if (item.isSelected) it.wash else it.field,
                                        if (item.isSelected) it.accent else it.border
                                    ),
                                    null
                                )
                            }
                        }
                    }
                }
                values.chunked(columns).forEachIndexed { rowIndex, row ->
                    body.addView(LinearLayout(activity).apply {
                        row.forEachIndexed { columnIndex, value ->
                            val index = rowIndex * columns + columnIndex
                            buttons += button(value) {
                                pending = index
                                render()
                            }.apply {
                                // addView here resolves to the row LinearLayout, since Button has
                                // no addView, and this is the new button; the 52 dp minimum
                                // overrides the 48 dp set in button().
                                minimumHeight = dp(52)
                                addView(
                                    this,
                                    LinearLayout.LayoutParams(0, -1, 1f).apply {
                                        if (columnIndex > 0) marginStart = dp(8)
                                    }
                                )
                            }
                        }
                        // An empty spacer fills a short last row so its lone button keeps the
                        // width of one column instead of stretching across the row.
                        if (row.size < columns) {
                            addView(
                                View(activity),
                                LinearLayout.LayoutParams(0, 1, 1f).apply { marginStart = dp(8) }
                            )
                        }
                        isBaselineAligned = false
                    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
                }
                render()
                sheet(title, body, "确定", confirm = { dialog ->
                    setSelection(pending); dialog.dismiss()
                })
                // Returning true without calling super means the spinner's own popup is not
                // opened.
                return true
            }
        }.apply {
        minimumHeight = dp(48)
        contentDescription = title
        setPadding(0, 0, 0, 0)
        background = null
        adapter = object : ArrayAdapter<String>(
            activity,
            android.R.layout.simple_spinner_item,
            values
        ) {
            // A fresh TextView is built on every call and convertView is ignored; it shows the
            // selected value with a down chevron, drawn like a field.
            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ) = TextView(activity).apply {
                label(this, values[position])
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(8), dp(12), dp(8))
                minimumHeight = dp(48)
                compoundDrawablePadding = dp(6)
                setCompoundDrawablesRelative(
                    null,
                    null,
                    AppCompatResources.getDrawable(activity, R.drawable.ic_quick_chevron_down)!!
                        .mutate().apply {
                            setTint(AppTheme.colors(context).muted)
                            setBounds(
                                0,
                                0,
                                dp(12),
                                dp(12)
                            )
                        },
                    null
                )
                appBackground(this) {
                    shape(
                        AppTheme.colors(context).field,
                        AppTheme.colors(context).border,
                        8
                    )
                }
            }
        }
    }

    /**
     * Shows date and time pickers seeded from initial and reports the chosen value through
     * onChanged as LocalDateTime.toString(), which for whole minutes has the form
     * yyyy-MM-ddTHH:mm.
     */
    fun dateTime(title: String, initial: LocalDateTime, onChanged: (String) -> Unit) {
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val binding = activity.layoutInflater
            .inflate(R.layout.native_group_buy_datetime_picker, root, false)
        val datePicker = binding.findViewById<DatePicker>(R.id.group_buy_date)!!
        val timePicker = binding.findViewById<TimePicker>(R.id.group_buy_time)!!
        // DatePicker months count from 0, so 1 is taken off here and added back when reading.
        datePicker.init(initial.year, initial.monthValue - 1, initial.dayOfMonth, null)
        timePicker.setIs24HourView(true)
        timePicker.hour = initial.hour
        timePicker.minute = initial.minute
        root.addView(TextView(activity).apply {
            label(this, "北京时间 · 24小时制", 12f)
            appTextColor(this) { AppTheme.colors(context).muted }
        })
        root.addView(binding)
        sheet(title, root, "确定") { dialog ->
            datePicker.clearFocus()
            timePicker.clearFocus()
            val selected = LocalDateTime.of(
                datePicker.year,
                datePicker.month + 1,
                datePicker.dayOfMonth,
                timePicker.hour,
                timePicker.minute
            )
            onChanged(selected.toString())
            dialog.dismiss()
        }
    }

    /**
     * Lists three headed paragraphs, each a bold title over muted body text, in one read-only
     * sheet.
     */
    fun explanation() {
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        listOf(
            "实体店负责出票" to "发起人负责实体店出票、票据上传及凭证核验，发起后可在详情页继续确认与结算。",
            "资金由门店线下收取" to "平台不代收款、不托管资金，付款及份额由实体店确认。",
            "期号与时间请核对" to "期号和日期根据最新开奖推算，休市或临时调整以官方公告为准。"
        ).forEach { (title, body) ->
            content.addView(TextView(activity).apply {
                label(this, title, 15f)
                typeface = Typeface.DEFAULT_BOLD
                setPadding(0, dp(16), 0, dp(6))
            })
            content.addView(TextView(activity).apply {
                label(this, body)
                setLineSpacing(dp(4).toFloat(), 1f)
                appTextColor(this) { AppTheme.colors(context).muted }
            })
        }
        sheet("合买说明", content, "知道了", confirm = Dialog::dismiss)
    }

    fun failure(message: String, retry: () -> Unit) {
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        content.addView(TextView(activity).apply {
            label(this, message)
            appTextColor(this) { AppTheme.colors(context).danger }
            setPadding(0, dp(8), 0, dp(12))
        })
        content.addView(TextView(activity).apply {
            label(this, "已保留填写内容，可返回修改后再提交。", 13f)
            appTextColor(this) { AppTheme.colors(context).muted }
        })
        // "Back to edit" only dismisses; the retry button is added after sheet() returns so its
        // lambda can capture the dialog, dismissing it before calling retry.
        val dialog = sheet("暂未发起成功", content, "返回编辑", confirm = Dialog::dismiss)
        content.addView(
            button("重试", false) {
                dialog.dismiss(); retry()
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
    }

    /**
     * Iterates over a copy because each dismiss removes its dialog from the set, and removing
     * while looping over the live set would throw ConcurrentModificationException.
     */
    fun dismissAll() { dialogs.toList().forEach { it.dismiss() } }
}
