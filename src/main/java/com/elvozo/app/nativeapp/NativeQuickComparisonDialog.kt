/*
 * Builds a full-screen dialog that shows comparison entries as cards, each holding a linked chart,
 * ten entries per page in one or two columns. show() builds the header, the scrolling list and the
 * paging bar. renderPage() then refills the list from the current page index, and the
 * previous/next buttons change that index and call it again. Unless chartPreview is set, each card
 * has an apply button that closes the dialog and hands the entry's condition to onApply. In
 * chartPreview mode a double tap on a chart opens a second full-screen dialog, which the main
 * dialog's dismissal also closes.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat

import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appRefresh
import com.elvozo.app.theme.appTextColor

import kotlin.math.max
import kotlin.math.min

/**
 * The colour getters below read the palette when calculatorAppearance is true and the current
 * AppTheme otherwise, and they re-read it on every access.
 */
class NativeQuickComparisonDialog(
    private val activity: Activity,
    private val title: String,
    private val periodCount: Int,
    private val entries: List<NativeQuickComparisonEntry>,
    private val indicators: NativeChartIndicatorSettings,
    private val display: NativeChartDisplaySettings,
    private val onCopy: (View) -> Unit,
    private val onApply: (NativeQuickIndicatorCondition) -> Unit,
    calculatorAppearance: Boolean = false,
    private val chartPreview: Boolean = false
) {
    /**
     * Assigned only in show(), so show() must run before renderPage(), showExpanded() or any apply
     * button touches it.
     */
    private lateinit var dialog: Dialog
    /**
     * Holds the full-screen chart dialog while it is open. Its own dismiss listener clears it, and
     * so does the main dialog's dismiss listener.
     */
    private var expanded: Dialog? = null
    private lateinit var list: LinearLayout
    /**
     * Zero-based index of the current ten-entry page.
     */
    private var page = 0
    private lateinit var pageLabel: TextView
    private val appearance = if (calculatorAppearance) {
        NativeCalculatorAppearance.WECHAT_GLASS
    } else {
        null
    }
    private val surface: Int
        get() = appearance?.palette?.panel?.top ?: AppTheme.current.panel
    private val ink: Int
        get() = appearance?.palette?.panel?.ink ?: AppTheme.current.text
    private val canvas: Int
        get() = appearance?.palette?.canvas ?: AppTheme.current.page
    /**
     * Buttons are 24dp tall in chartPreview mode and 48dp tall otherwise.
     */
    private val actionHeight: Int
        get() = dp(if (chartPreview) 24 else 48)

    fun show() {
        dialog = Dialog(
            activity,
            android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen
        )
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor { canvas }
            // Pads the root by the system bar insets so content stays clear of the bars. The
            // insets are returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
        list = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(14))
        }
        // The header receives the list so the copy button can hand the list view, which holds the
        // current page's cards, to onCopy.
        root.addView(header(dialog, list), LinearLayout.LayoutParams(-1, -2))
        root.addView(ScrollView(activity).apply {
            isFillViewport = false
            isVerticalScrollBarEnabled = true
            contentDescription = "同屏三图列表，共${entries.size}组"
            addView(list, ViewGroup.LayoutParams(-1, -2))
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(actionButton("上一页", "同屏上一页") {
                if (page > 0) {
                    page -= 1
                    renderPage()
                }
            }, LinearLayout.LayoutParams(0, actionHeight, 1f))
            pageLabel = TextView(activity).apply {
                appTextColor { ink }
                textSize = 13f
                gravity = Gravity.CENTER
            }
            addView(pageLabel, LinearLayout.LayoutParams(0, actionHeight, 1f))
            addView(actionButton("下一页", "同屏下一页") {
                // Moves forward only if another page starts after this one. With 25 entries on
                // page 1, 20 < 25 advances to page 2. On page 2, 30 < 25 fails.
                if ((page + 1) * 10 < entries.size) {
                    page += 1
                    renderPage()
                }
            }, LinearLayout.LayoutParams(0, actionHeight, 1f))
        })
        // pageLabel has been assigned by this point, which renderPage needs.
        renderPage()
        dialog.setContentView(root)
        // Closing the main dialog also closes any open full-screen chart.
        dialog.setOnDismissListener {
            expanded?.dismiss()
            expanded = null
        }
        dialog.show()
        // Asks for insets again once the root is attached, so the padding listener runs.
        ViewCompat.requestApplyInsets(root)
        dialog.window?.let { window ->
            window.setLayout(-1, -1)
            root.appRefresh { AppTheme.applyWindow(window, AppTheme.current) }
        }
    }

    private fun renderPage() {
        list.removeAllViews()
        // Screens at least 600dp wide get two cards per row.
        val columns = if (activity.resources.configuration.screenWidthDp >= 600) 2 else 1
        // Takes this page's slice and splits it into rows. With seven entries and two columns, the
        // last row has one card, and its weight of 1 gives it the full row width.
        entries.drop(page * 10).take(10)
            .chunked(columns).forEach { row ->
                list.addView(LinearLayout(activity).apply {
                    row.forEach { entry ->
                        addView(card(entry), LinearLayout.LayoutParams(0, dp(420), 1f).apply {
                            setMargins(dp(3), dp(3), dp(3), dp(5))
                        })
                    }
                }, LinearLayout.LayoutParams(-1, -2))
            }
        // Rounds the page count up: 25 entries give 3 pages. An empty list still shows 1 page.
        val pages = max(1, (entries.size + 9) / 10)
        // Counts the entries on this page. With 25 entries on page index 2, min(10, 5) gives 5.
        pageLabel.text = "${page + 1}/${pages}页 · ${min(
            10,
            entries.size - page * 10
        )}组"
        // The list's parent is the ScrollView, so each page change scrolls back to the top.
        list.parent?.let { (it as? ScrollView)?.scrollTo(0, 0) }
    }

    private fun header(dialog: Dialog, list: View): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(10), dp(7), dp(8), dp(7))
        appBackgroundColor { surface }
        addView(
            singleLineTitle(
                "${title.replace(" · ", "·")}${periodCount}期·共${entries.size}组",
                14f
            ),
            LinearLayout.LayoutParams(0, -2, 1f).apply {
                marginEnd = dp(6)
            }
        )
        addView(actionButton("复制本页", "复制当前同屏三图长图") {
            onCopy(list)
        }, LinearLayout.LayoutParams(-2, actionHeight).apply {
            marginEnd = dp(5)
        })
        addView(actionButton("关闭", "关闭同屏三图") {
            dialog.dismiss()
        }, LinearLayout.LayoutParams(-2, actionHeight))
    }

    /**
     * The title sits inside a horizontal scroller so a long single line scrolls instead of being
     * clipped. The wrapper carries the full text as its content description.
     */
    private fun singleLineTitle(value: String, size: Float): View = HorizontalScrollView(activity).apply {
        isHorizontalScrollBarEnabled = false
        contentDescription = value
        addView(TextView(activity).apply {
            text = value
            textSize = size
            typeface = Typeface.DEFAULT_BOLD
            appTextColor { ink }
            gravity = Gravity.CENTER_VERTICAL
            isSingleLine = true
        }, ViewGroup.LayoutParams(-2, -2))
    }

    private fun conditionTitle(entry: NativeQuickComparisonEntry): String {
        val condition = entry.condition
        // A null condition also fails this check, so both it and any other kind fall back to the
        // entry title with its separators tightened.
        if (condition?.kind != "kl8-relation") return entry.title.replace(" · ", "·")
        // Example: selectedNumbers [12, 3], lag 1 and observedNumber 7 give "关系·核心出现03/12后·出07". A
        // lag of 3 gives "后第3期" in place of "后".
        return "关系·核心出现${
            condition.selectedNumbers.sorted().joinToString("/") { it.toString().padStart(2, '0') }
        }${
            if (condition.lag == 1) "后" else "后第${condition.lag}期"
        }·出${condition.observedNumber.toString().padStart(2, '0')}"
    }

    private fun cardTitle(entry: NativeQuickComparisonEntry): String {
        // The current omission is the last point's value and the maximum is taken over all points.
        // With no points, both are 0.
        val current = entry.omission.points.lastOrNull()?.omission ?: 0
        val maximum = entry.omission.points.maxOfOrNull { it.omission } ?: 0
        return "${conditionTitle(entry)}·当前遗漏${current}期·历史最大${maximum}期"
    }

    private fun card(entry: NativeQuickComparisonEntry): View {
        val view: View = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(6), dp(4), dp(6), dp(6))
            appBackground {
                GradientDrawable().apply {
                    // Cards use a 6dp radius with a fixed dark stroke under the app theme, or an
                    // 18dp radius with the palette's panel line colour.
                    cornerRadius = dp(if (appearance == null) 6 else 18).toFloat()
                    setColor(surface)
                    setStroke(
                        dp(1),
                        appearance?.palette?.panel?.line ?: Color.rgb(61, 74, 82)
                    )
                }
            }
            addView(singleLineTitle(cardTitle(entry), 12f).apply {
                setPadding(dp(4), dp(3), dp(4), dp(3))
            }, LinearLayout.LayoutParams(-1, -2))
            // The chart takes whatever height the 420dp card has left after the title and the
            // optional button.
            addView(
                chart(entry).let { chart -> if (chartPreview) DoubleTapPreview(entry, chart) else chart },
                LinearLayout.LayoutParams(-1, 0, 1f)
            )
            if (!chartPreview) {
                // The apply button appears only when the entry has a condition.
                entry.condition?.let { condition ->
                    addView(
                        actionButton("应用到主图", "应用${entry.title}到主图") {
                            // The dialog is dismissed before onApply runs, and that dismissal also
                            // closes any expanded chart.
                            dialog.dismiss()
                            onApply(condition)
                        },
                        LinearLayout.LayoutParams(-1, dp(48))
                    )
                }
            }
        }
        return view
    }

    /**
     * Every call builds a new chart view, so the card and the full-screen dialog never share one
     * instance.
     */
    private fun chart(entry: NativeQuickComparisonEntry): NativeLinkedChartView =
        NativeLinkedChartView(activity).apply {
            contentDescription = "${entry.title}的K线、遗漏和多期同屏图"
            setReports(
                entry.kline,
                entry.omission,
                entry.multi,
                indicators,
                this@NativeQuickComparisonDialog.display,
                1f
            )
        }

    private inner class DoubleTapPreview(
        entry: NativeQuickComparisonEntry,
        chart: View
    ) : FrameLayout(activity) {
        /**
         * Set when a double tap is detected and reset at the start of every new gesture.
         */
        private var opening = false
        private val detector = GestureDetector(
            activity,
            object : GestureDetector.SimpleOnGestureListener() {
                // Claiming the down event keeps the detector following the gesture so it can
                // recognise a second tap.
                override fun onDown(event: MotionEvent) = true
                override fun onDoubleTap(event: MotionEvent): Boolean {
                    opening = true
                    // Going through performClick sends the double tap through the same click
                    // listener that accessibility clicks on this focusable frame use.
                    performClick()
                    return true
                }
            }
        )

        init {
            contentDescription = "${entry.title}，双击全屏查看三图"
            isFocusable = true
            setOnClickListener { showExpanded(entry) }
            addView(chart, LayoutParams(-1, -1))
        }

        // Once a double tap opens the full-screen chart, the child gets a cancel instead of the rest of the gesture.
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) opening = false
            detector.onTouchEvent(event)
            if (opening) {
                // A copy of the event with its action set to cancel is sent to the child and
                // recycled afterwards. Returning true consumes the original event.
                MotionEvent.obtain(event).apply {
                    action = MotionEvent.ACTION_CANCEL
                }.also { cancel ->
                    try {
                        super.dispatchTouchEvent(cancel)
                    } finally {
                        cancel.recycle()
                    }
                }
                return true
            }
            return super.dispatchTouchEvent(event)
        }
    }

    private fun showExpanded(entry: NativeQuickComparisonEntry) {
        // Opens nothing while a full-screen chart is already showing or once the main dialog has
        // closed.
        if (expanded?.isShowing == true || !dialog.isShowing) return
        val child = Dialog(
            activity,
            android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen
        ).also { expanded = it }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor { canvas }
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(4), dp(8), dp(4))
            // The title uses the same text as the card, at 14sp instead of 12sp.
            addView(singleLineTitle(cardTitle(entry), 14f),
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(actionButton("关闭", "关闭全屏图表并返回同屏列表") {
                child.dismiss()
            }, LinearLayout.LayoutParams(dp(68), actionHeight).apply {
                marginStart = dp(6)
            })
        }, LinearLayout.LayoutParams(-1, -2))
        // Builds a fresh chart from the same entry rather than moving the card's chart.
        root.addView(chart(entry).apply {
            contentDescription = "全屏：${entry.title}"
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        child.setContentView(root)
        // Clearing expanded lets the next double tap open a new full-screen chart.
        child.setOnDismissListener { expanded = null }
        child.show()
        ViewCompat.requestApplyInsets(root)
        child.window?.let { window ->
            window.setLayout(-1, -1)
            root.appRefresh { AppTheme.applyWindow(window, AppTheme.current) }
        }
    }

    private fun actionButton(
        label: String,
        description: String,
        click: () -> Unit
    ): Button = Button(activity).apply {
        text = label
        // In chartPreview mode, buttons drop their minimum size and auto-size their single-line
        // text from 12sp to 16sp in 1sp steps to fit the 24dp height. Otherwise they use 11sp text
        // with a 48dp minimum height.
        textSize = if (chartPreview) 16f else 11f
        isAllCaps = false
        minHeight = if (chartPreview) 0 else dp(48)
        // Sets both the TextView minimum and the View minimum, since either one can keep the
        // button taller than actionHeight.
        minimumHeight = minHeight
        if (chartPreview) {
            minWidth = 0
            minimumWidth = 0
            setPadding(dp(2), 0, dp(2), 0)
            includeFontPadding = false
            gravity = Gravity.CENTER
            isSingleLine = true
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                12,
                16,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
        }
        appTextColor { AppTheme.current.onPrimary }
        appBackground {
            GradientDrawable().apply {
                cornerRadius = dp(if (appearance == null) 5 else 10).toFloat()
                setColor(appearance?.palette?.primary?.top ?: AppTheme.current.primary)
                setStroke(
                    dp(1),
                    appearance?.palette?.primary?.line ?: AppTheme.current.border
                )
            }
        }
        contentDescription = description
        setOnClickListener { click() }
    }

    /**
     * Converts dp to pixels and truncates. At density 2.75, 8dp becomes 22 pixels.
     */
    private fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()
}
