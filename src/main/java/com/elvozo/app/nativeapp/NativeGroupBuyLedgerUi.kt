/*
 * Builds the group-buy ledger screen's views in code against the given Activity: themed text,
 * buttons, cards, amount strips, headers, participant rosters and a tab bar. Colors are read from
 * AppTheme.current on every access, and most styling is passed as lambdas to appBackground and
 * appTextColor, so each color is computed inside those calls. Small builders (dp, shape, column,
 * text, button, pair) feed the larger ones: listCard and hero both start from card and header and
 * then add amounts, while roster and tabs stand alone. Every builder returns a detached view that
 * the caller adds to a parent.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.elvozo.app.CompatTypeface
import com.elvozo.app.R
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appRefresh
import com.elvozo.app.theme.appTextColor
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Holds no view state of its own. Every returned view is new, so calling a builder twice gives two
 * independent trees.
 */
internal class NativeGroupBuyLedgerUi(
    private val activity: Activity,
) {
    /**
     * These getters are not cached. Each read goes to AppTheme.current, so a lambda that reads
     * them picks up whatever theme is current at that moment.
     */
    val page: Int
        get() = AppTheme.current.page

    val paper: Int
        get() = AppTheme.current.panel

    val ink: Int
        get() = AppTheme.current.text

    val muted: Int
        get() = AppTheme.current.muted

    val line: Int
        get() = AppTheme.current.border

    private val soft: Int
        get() = AppTheme.current.field

    private val green: Int
        get() = AppTheme.current.accent

    /**
     * Converts dp to pixels, rounding to the nearest whole pixel for non-negative input. For
     * example, 12 at density 2.75 gives 33 + 0.5 = 33.5, which truncates to 33.
     */
    fun dp(value: Int): Int {
        return (value * activity.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Locale.US keeps the decimal separator a dot on every device. For example, 3.5 becomes
     * "¥3.50".
     */
    private fun money(value: Double): String {
        return String.format(Locale.US, "¥%.2f", value)
    }

    /**
     * The stroke defaults to the fill color, so a single-argument call draws a borderless-looking
     * rounded rectangle. The radius is in dp.
     */
    private fun shape(fill: Int, stroke: Int = fill, radius: Int = 12): GradientDrawable {
        return GradientDrawable().apply {
            setColor(fill)
            setStroke(dp(1), stroke)
            cornerRadius = dp(radius).toFloat()
        }
    }

    fun column(): LinearLayout {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
    }

    /**
     * The size is in sp. The line height is taken from the resulting pixel textSize, so it scales
     * with font settings. For example, 13sp at a scaled density of 3 gives 39px, times 1.45, which
     * rounds to 57px. That value becomes both the minimum height and the line height.
     */
    fun text(
        value: String,
        size: Float = 13f,
        secondary: Boolean = false,
        bold: Boolean = false,
    ): TextView {
        return TextView(activity).apply {
            text = value
            textSize = size
            appTextColor { if (secondary) muted else ink }
            typeface = CompatTypeface.create(
                Typeface.DEFAULT,
                if (bold) 600 else 400,
                false,
            )
            includeFontPadding = false
            val lineHeight = (textSize * 1.45f).roundToInt()
            minHeight = lineHeight
            setLineHeight(lineHeight)
        }
    }

    /**
     * Clearing stateListAnimator and elevation removes the default press lift and shadow. The 48dp
     * minimum keeps the touch height, and the zero minimum width lets weighted tabs shrink to
     * their share.
     */
    fun button(
        value: String,
        primary: Boolean = false,
        action: () -> Unit,
    ): Button {
        return Button(activity).apply {
            text = value
            textSize = 14f
            isAllCaps = false
            stateListAnimator = null
            elevation = 0f
            typeface = CompatTypeface.create(Typeface.DEFAULT, 500, false)
            includeFontPadding = false
            minHeight = dp(48)
            minimumHeight = dp(48)
            minimumWidth = 0
            minWidth = 0
            setPadding(dp(10), dp(6), dp(10), dp(6))
            appTextColor { if (primary) AppTheme.current.onPrimary else ink }
            // Primary buttons use a fixed ripple color, while secondary ones use the line color.
            // The rounded shape is the ripple's content, and the null mask lets the ripple follow
            // that content.
            appBackground {
                RippleDrawable(
                    ColorStateList.valueOf(
                        if (primary) Color.rgb(72, 76, 80) else line,
                    ),
                    shape(
                        if (primary) AppTheme.current.primary else paper,
                        if (primary) AppTheme.current.primary else line,
                        9,
                    ),
                    null,
                )
            }
            contentDescription = value
            setOnClickListener { action() }
        }
    }

    /**
     * Reuses the primary button, then overrides its size, weight, icon and background. Because the
     * overrides run after button() has applied its own styling, they win.
     */
    fun createButton(action: () -> Unit): Button {
        return button("发起", true, action).apply {
            textSize = 13f
            typeface = CompatTypeface.create(Typeface.DEFAULT, 600, false)
            compoundDrawablePadding = dp(3)
            appRefresh {
                // mutate() gives this icon its own state, so the tint does not change other users
                // of the same drawable. Explicit bounds are needed because setCompoundDrawables
                // does not size the drawables itself.
                setCompoundDrawables(
                    AppCompatResources.getDrawable(activity, R.drawable.ic_chat_plus)!!
                        .mutate().apply {
                            setTint(AppTheme.current.onPrimary)
                            setBounds(0, 0, dp(16), dp(16))
                        },
                    null,
                    null,
                    null,
                )
            }
            appBackground {
                // The 4dp horizontal and 7dp vertical insets make the visible pill smaller than
                // the 48dp touch area.
                val inset = InsetDrawable(
                    shape(AppTheme.current.primary, radius = 8),
                    dp(4),
                    dp(7),
                    dp(4),
                    dp(7),
                )
                // The mask is a fresh copy of the same inset shape, so the ripple is clipped to
                // the visible pill rather than the full button bounds.
                RippleDrawable(
                    ColorStateList.valueOf(AppTheme.current.wash),
                    inset,
                    inset.constantState!!.newDrawable(),
                )
            }
            contentDescription = "发起合买"
        }
    }

    /**
     * Sets its own layout params with a 12dp bottom margin. A caller using addView(view) without
     * params keeps this spacing between stacked cards.
     */
    fun card(): LinearLayout {
        return column().apply {
            appBackground { shape(paper, line) }
            setPadding(dp(12), dp(12), dp(12), dp(12))
            elevation = dp(1).toFloat()
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                bottomMargin = dp(12)
            }
        }
    }

    /**
     * The left view gets zero width and weight 1, so it fills whatever space the right view
     * leaves. The right view keeps its natural width. The gap is in dp.
     */
    fun pair(
        left: View,
        right: View,
        gap: Int = 8,
    ): LinearLayout {
        return LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            isBaselineAligned = false
            addView(
                left,
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginEnd = dp(gap) },
            )
            addView(
                right,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
    }

    /**
     * A status of exactly "funding" counts as open and gets the accent text on a wash fill. Every
     * other status gets muted text on the field color.
     */
    private fun badge(item: NativeGroupBuyItem): TextView {
        val open = item.status == "funding"
        return text(item.statusLabel(), 12f, bold = true).apply {
            appTextColor { if (open) green else muted }
            appBackground { shape(if (open) AppTheme.current.wash else soft, radius = 6) }
            setPadding(dp(8), dp(4), dp(8), dp(4))
        }
    }

    /**
     * The compact form shows a 16sp title with a chevron, then the organizer and the cutoff on one
     * line. The full form shows a 20sp title and an organizer line. A blank organizer name falls
     * back to the literal label in both forms.
     */
    private fun header(item: NativeGroupBuyItem, compact: Boolean = false): LinearLayout {
        return column().apply {
            addView(
                pair(
                    text("${item.lotteryLabel()} · ${item.issue}", 12f, secondary = true),
                    badge(item),
                ),
            )
            val title = text(item.title, if (compact) 16f else 20f, bold = true)
            if (compact) {
                val chevron = ImageView(activity).apply {
                    setImageResource(R.drawable.ic_group_buy_chevron)
                    imageTintList = ColorStateList.valueOf(muted)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    minimumWidth = dp(16)
                    minimumHeight = dp(16)
                }
                addView(
                    pair(title, chevron),
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        topMargin = dp(7)
                        bottomMargin = dp(5)
                    },
                )
                addView(
                    pair(
                        text(
                            item.organizerName.ifBlank { "店主" },
                            12f,
                            secondary = true,
                        ).apply {
                            // Only the organizer is ellipsized, because it is the weighted left
                            // side of pair and the cutoff text keeps its full width.
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                        },
                        text("${shortTime(item.cutoffAt, true)} 截止", 12f, secondary = true),
                    ),
                )
            } else {
                addView(
                    title,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        topMargin = dp(8)
                    },
                )
                addView(
                    text("发起人 ${item.organizerName.ifBlank { "店主" }}", 12f, secondary = true),
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        topMargin = dp(5)
                    },
                )
            }
        }
    }

    /**
     * An unparseable value returns an error label instead of throwing. With relative set, today's
     * or tomorrow's date becomes a word label. Otherwise a date in another year shows its full
     * year, and a date in this year shows only month and day. For example, a time today at 18:30
     * gives "今日 18:30" when relative, and "MM-dd 18:30" when not.
     */
    private fun shortTime(value: String, relative: Boolean = false): String {
        val time = NativeGroupBuySchedule.local(value)
            ?: return "时间格式错误"
        val today = NativeGroupBuySchedule.now().toLocalDate()
        val date = when {
            relative && time.toLocalDate() == today -> "今日"
            relative && time.toLocalDate() == today.plusDays(1) -> "明日"
            time.year != today.year -> time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            else -> time.format(DateTimeFormatter.ofPattern("MM-dd"))
        }
        return "$date ${time.format(DateTimeFormatter.ofPattern("HH:mm"))}"
    }

    /**
     * Lays out three equal-weight label and value columns with 1dp dividers between them. The
     * value font size depends on the compact flag and on whether the screen is 360dp wide or
     * narrower: compact gives 16 or 17, and full gives 18 or 20.
     */
    fun amounts(item: NativeGroupBuyItem, compact: Boolean = false): View {
        return LinearLayout(activity).apply {
            appBackground { shape(soft, radius = 8) }
            setPadding(dp(10), dp(9), dp(10), dp(9))
            isBaselineAligned = false
            val narrow = resources.configuration.screenWidthDp <= 360
            val size = if (compact) {
                if (narrow) 16 else 17
            } else {
                if (narrow) 18 else 20
            }
            // The compact flag takes priority over ledgerOnly. A ledgerOnly item shows a pending
            // amount in place of the minimum, and the default case shows the total amount.
            val values = when {
                compact -> listOf(
                    "已购买" to money(item.soldAmount),
                    "购买人数" to "${item.participantCount} 人",
                    "起购" to money(item.minimumAmount),
                )
                item.ledgerOnly -> listOf(
                    "已购买" to money(item.soldAmount),
                    "待确认" to money(item.pendingAmount),
                    "购买人数" to "${item.participantCount} 人",
                )
                else -> listOf(
                    "已认购" to money(item.soldAmount),
                    "原方案金额" to money(item.totalAmount),
                    "起购" to money(item.minimumAmount),
                )
            }
            // A divider is added only before columns after the first, so n columns get n − 1
            // dividers.
            values.forEachIndexed { index, pair ->
                if (index > 0) {
                    addView(
                        View(activity).apply { appBackgroundColor { line } },
                        LinearLayout.LayoutParams(dp(1), LinearLayout.LayoutParams.MATCH_PARENT)
                            .apply {
                                marginStart = dp(5)
                                marginEnd = dp(8)
                            },
                    )
                }
                addView(
                    column().apply {
                        addView(text(pair.first, 12f, true))
                        addView(
                            text(pair.second, size.toFloat(), bold = true).apply {
                                setPadding(0, dp(3), 0, 0)
                                // A single line is needed so auto-sizing shrinks the text instead
                                // of wrapping it. Tabular figures keep the digits at equal widths.
                                maxLines = 1
                                setFontFeatureSettings("tnum")
                                // Auto-sizes uniformly from 12 up to the chosen size in 1-unit
                                // steps. Unit 2 is TypedValue.COMPLEX_UNIT_SP.
                                setAutoSizeTextTypeUniformWithConfiguration(
                                    12,
                                    size,
                                    1,
                                    2,
                                )
                            },
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                            ),
                        )
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
            }
        }
    }

    /**
     * The whole card is the click target. The ripple is drawn as the foreground so it shows over
     * the child views, and the paper shape acts as its mask.
     */
    fun listCard(item: NativeGroupBuyItem, open: () -> Unit): LinearLayout {
        return card().apply {
            addView(header(item, compact = true))
            addView(
                amounts(item, compact = true),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = dp(10)
                },
            )
            isClickable = true
            isFocusable = true
            contentDescription = "${item.title}，${item.statusLabel()}，查看参与记录"
            foreground = RippleDrawable(
                ColorStateList.valueOf(line),
                null,
                shape(paper),
            )
            setOnClickListener { open() }
        }
    }

    /**
     * Builds the detail card. The amount strip and the time row share one soft rounded box,
     * separated by a 1dp line.
     */
    fun hero(item: NativeGroupBuyItem): LinearLayout {
        return card().apply {
            addView(header(item))
            addView(
                column().apply {
                    appBackground { shape(soft, radius = 8) }
                    addView(amounts(item))
                    addView(
                        View(activity).apply { appBackgroundColor { line } },
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)),
                    )
                    addView(
                        LinearLayout(activity).apply {
                            setPadding(dp(12), dp(9), dp(12), dp(9))
                            isBaselineAligned = false
                            heroTime(this, "参与截止", item.cutoffAt)
                            // The draw time is shown only when it is non-blank and not the literal
                            // string "null". Otherwise the cutoff alone fills the row.
                            if (item.drawAt.isNotBlank() && item.drawAt != "null") {
                                heroTime(this, "开奖时间", item.drawAt)
                            }
                        },
                    )
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = dp(10)
                },
            )
            // An expired status adds a note below the box. The cards for other statuses end after
            // the times.
            if (item.status == "expired") {
                addView(
                    text("已过期，停止新增参与；已有记录保留。", 12f, secondary = true).apply {
                        appBackground { shape(soft, radius = 6) }
                        setPadding(dp(10), dp(8), dp(10), dp(8))
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        topMargin = dp(10)
                    },
                )
            }
        }
    }

    /**
     * Each call adds one equal-weight column to the given row, so one or two calls split the row
     * evenly. The time is always shown in absolute form.
     */
    private fun heroTime(parent: LinearLayout, label: String, value: String) {
        parent.addView(
            column().apply {
                addView(text(label, 11f, secondary = true))
                addView(
                    text(shortTime(value), 13f).apply { setPadding(0, dp(2), 0, 0) },
                )
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
    }

    /**
     * Only rows with a positive amount are listed. If none remain, a single centered placeholder
     * line is shown instead.
     */
    fun roster(rows: List<NativeGroupBuyParticipant>): LinearLayout {
        return column().apply {
            val purchases = rows.filter { it.amount > 0.0 }
            if (purchases.isEmpty()) {
                addView(
                    text("暂无已确认购买记录", 14f, secondary = true).apply {
                        gravity = Gravity.CENTER
                        setPadding(0, dp(24), 0, dp(24))
                    },
                )
            }
            purchases.forEachIndexed { index, participant ->
                if (index > 0) {
                    addView(
                        View(activity).apply { appBackgroundColor { line } },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dp(1),
                        ),
                    )
                }
                addView(
                    pair(
                        column().apply {
                            addView(text(participant.displayName, 14f, bold = true))
                            addView(
                                text("已确认购买", 12f, secondary = true).apply {
                                    setPadding(0, dp(3), 0, 0)
                                },
                            )
                        },
                        text(money(participant.amount), 16f, bold = true),
                    ).apply {
                        setPadding(0, dp(12), 0, dp(12))
                    },
                )
            }
        }
    }

    /**
     * StateListDrawable uses the first state set that matches, so the selected entry must come
     * before the empty set, which matches everything.
     */
    private fun tabBackground(): RippleDrawable {
        return RippleDrawable(
            ColorStateList.valueOf(soft),
            StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_selected),
                    LayerDrawable(
                        arrayOf(
                            shape(paper, radius = 0),
                            shape(AppTheme.current.primary, radius = 0),
                        ),
                    ).apply {
                        // Underline layer: width -1, height 2dp, pinned to the bottom center
                        setLayerSize(1, -1, dp(2))
                        setLayerGravity(1, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                        // Insets the underline 15dp from each side, so it is narrower than the
                        // tab.
                        setLayerInset(1, dp(15), 0, dp(15), 0)
                    },
                )
                addState(intArrayOf(), shape(paper, radius = 0))
            },
            null,
        )
    }

    /**
     * The container's line color shows through the 1dp bottom padding, which draws a rule under
     * the tabs. Only the selected index is marked at first; select is not called until a tab is
     * clicked.
     */
    fun tabs(values: List<String>, select: (Int) -> Unit, selected: Int = 0): LinearLayout {
        return LinearLayout(activity).apply {
            isBaselineAligned = false
            appBackgroundColor { line }
            setPadding(0, 0, 0, dp(1))
            values.forEachIndexed { index, label ->
                addView(
                    button(label, false) {
                        // The cast holds because this function adds only Buttons to the row. The
                        // loop updates selection, weight and color on every tab before
                        // select(index) runs.
                        for (childIndex in 0 until childCount) {
                            val child = getChildAt(childIndex) as Button
                            child.isSelected = childIndex == index
                            child.typeface = CompatTypeface.create(
                                Typeface.DEFAULT,
                                if (child.isSelected) 600 else 400,
                                false,
                            )
                            child.appTextColor { if (child.isSelected) ink else muted }
                        }
                        select(index)
                    }.apply {
                        textSize = 13f
                        setPadding(dp(3), 0, dp(3), 0)
                        // The initial styling mirrors the click handler, so a tab looks the same
                        // whether it was selected by the argument or by a click.
                        isSelected = index == selected
                        typeface = CompatTypeface.create(
                            Typeface.DEFAULT,
                            if (isSelected) 600 else 400,
                            false,
                        )
                        appTextColor { if (isSelected) ink else muted }
                        background = tabBackground()
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
            }
        }
    }
}
