/*
 * Builds the views of the native recommendation screens in code, from shared colours, dp sizing
 * and rounded backgrounds up to whole result cards read from JSON rows. Most builders are Context
 * extensions that return a new view tree each call. period() assembles a card: outcome() draws the
 * status badge, and outcomeNumbers() lays out draw and prediction numbers through resultGroup().
 * resultGroup() colours matched numbers or single digits with markHit() spans. The only shared
 * state is the fixed colour values; a selection in aiControls lives in the buttons' own selected
 * flags.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.elvozo.app.chat.ui.widget.ConversationAvatarLoader
import com.elvozo.app.chat.ui.widget.ConversationAvatarMember
import com.elvozo.app.chat.ui.widget.ConversationAvatarView

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

object NativeRecommendationStyle {
    val red = Color.rgb(255, 55, 61)
    val ink = Color.rgb(51, 51, 51)
    val muted = Color.rgb(153, 153, 153)
    val page = Color.rgb(247, 247, 247)
    val rose = Color.rgb(255, 244, 244)
    /**
     * These two colours are used only for hit styling, in markHit() and outcome().
     */
    private val hitRed = Color.rgb(203, 0, 24)
    private val hitYellow = Color.rgb(255, 244, 0)

    /**
     * Ordered pairs of a displayed label and a key string; callers get them in this order.
     */
    val authorRankings = listOf(
        "推荐榜" to "recommendation",
        "连红榜" to "hitStreak",
        "命中率" to "hitRate",
        "连挂榜" to "missStreak",
    )

    fun accountAvatar(context: Context, userId: Long, name: String, url: String?, loader: ConversationAvatarLoader, scope: CoroutineScope): View {
        return ConversationAvatarView(context).apply {
            // A blank URL, or the text "null" (which can come from a JSON null read as a string),
            // is passed as null.
            bind(
                listOf(ConversationAvatarMember(userId, name, url?.takeIf { it.isNotBlank() && it != "null" })),
                loader,
                scope,
            )
            contentDescription = "$name 的头像"
        }
    }

    /**
     * Adding .5 before truncating rounds to the nearest pixel; at density 2.75, 14dp gives 38.5 +
     * .5 = 39px.
     */
    fun Context.dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()

    /**
     * The radius is in dp and a new drawable is made each call, so no two views share drawable
     * state.
     */
    fun Context.rounded(color: Int, radius: Int = 9) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }

    fun Context.heading(value: String, size: Float = 16f) = TextView(this).apply {
        text = value; textSize = size; setTextColor(ink); typeface = Typeface.DEFAULT_BOLD
        setPadding(0, dp(5), 0, dp(5)); includeFontPadding = false
    }

    /**
     * Plain white card with the default 9dp corners; period() overrides its padding.
     */
    fun Context.card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(Color.WHITE)
        setPadding(dp(14), dp(10), dp(14), dp(10))
    }

    /**
     * Horizontally scrolling row of 44dp-high rounded buttons, each label also serving as its
     * content description.
     */
    fun Context.actionBar(entries: List<Pair<String, () -> Unit>>, topPadding: Int = 0): View = HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        setPadding(0, dp(topPadding), 0, 0)
        addView(LinearLayout(this@actionBar).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            entries.forEach { (label, action) ->
                addView(Button(this@actionBar).apply {
                    text = label; contentDescription = label; textSize = 14f; isAllCaps = false
                    minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
                    isSingleLine = true; includeFontPadding = false
                    setPadding(dp(14), dp(10), dp(14), dp(10)); setTextColor(ink)
                    // Clearing the tint, state animator and elevation keeps the theme from
                    // recolouring the rounded background or adding a shadow.
                    backgroundTintList = null; stateListAnimator = null; elevation = 0f
                    background = rounded(page, 24)
                    setOnClickListener { action() }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)).apply {
                    marginEnd = dp(6)
                })
            }
        }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Buttons share the row by weight 1 and fillViewport, so they stretch when they fit and scroll
     * when they don't. initialSelection defaults to 0 only when selectFirst is set; without
     * selectFirst no button is ever selected.
     */
    fun Context.aiControls(entries: List<Pair<String, () -> Unit>>, textSizeSp: Float = 16f, selectFirst: Boolean = false, dropdown: Boolean = false, initialSelection: Int = if (selectFirst) 0 else -1) = HorizontalScrollView(this).apply {
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        addView(LinearLayout(this@aiControls).apply {
            orientation = LinearLayout.HORIZONTAL
            val selected = intArrayOf(android.R.attr.state_selected)
            val normal = intArrayOf()
            entries.forEachIndexed { index, (label, action) ->
                addView(Button(this@aiControls).apply {
                    text = if (dropdown) "$label ▾" else label
                    if (dropdown) contentDescription = "$label，下拉选择"
                    textSize = textSizeSp
                    typeface = Typeface.DEFAULT_BOLD; isAllCaps = false
                    isSingleLine = true; gravity = Gravity.CENTER
                    minWidth = 0; minimumWidth = 0; minHeight = dp(48); minimumHeight = dp(48)
                    setPadding(dp(2), dp(6), dp(2), dp(6))
                    // The selected state is listed first because both ColorStateList and
                    // StateListDrawable take the first matching set, and the empty set matches
                    // every state.
                    setTextColor(ColorStateList(arrayOf(selected, normal), intArrayOf(Color.WHITE, 0xff25232b.toInt())))
                    backgroundTintList = null; stateListAnimator = null
                    background = StateListDrawable().apply {
                        addState(selected, rounded(0xffad252c.toInt()))
                        addState(normal, rounded(0xffeceef2.toInt()))
                    }
                    // With selectFirst and initialSelection 2, only the third button starts
                    // selected.
                    isSelected = selectFirst && index == initialSelection
                    setOnClickListener {
                        // The parent is the LinearLayout built above. Every sibling is deselected
                        // except the tapped one, and only then does the action run.
                        if (selectFirst) (parent as LinearLayout).let { parent ->
                            for (item in 0 until parent.childCount) parent.getChildAt(item).isSelected = item == index
                        }
                        action()
                    }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    // Every button but the last gets a 3dp gap after it.
                    if (index < entries.lastIndex) marginEnd = dp(3)
                })
            }
        }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * A selected pill shows red text on rose; otherwise ink text on the page grey.
     */
    fun Context.pill(value: String, selected: Boolean = false, action: () -> Unit) = Button(this).apply {
        text = value; textSize = 15f; setTextColor(if (selected) red else ink); isAllCaps = false
        minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0; includeFontPadding = false
        setPadding(dp(12), dp(8), dp(12), dp(8)); backgroundTintList = null; stateListAnimator = null; elevation = 0f
        background = rounded(if (selected) rose else page, 24); setOnClickListener { action() }
    }

    /**
     * Title in a fixed 62dp column; the values wrap in a NativeRecommendationFlow that takes the
     * remaining width.
     */
    fun Context.numberLine(title: String, values: List<String>, highlights: Set<String> = emptySet(), draw: Boolean = false): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(TextView(this@numberLine).apply { text = title; textSize = 14f; setTextColor(muted) }, LinearLayout.LayoutParams(dp(62), ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(NativeRecommendationFlow(this@numberLine).apply {
            values.forEach { value -> addView(TextView(this@numberLine).apply {
                text = value; textSize = 16f; gravity = Gravity.CENTER
                // Highlight matching is an exact string match, so "07" does not match "7".
                val hit = value in highlights
                // A hit shows white text on a red capsule. draw turns the other values red, and
                // otherwise they stay ink.
                setTextColor(when { hit -> Color.WHITE; draw -> red; else -> ink }); if (hit) background = rounded(red, 40)
                minWidth = dp(26); minHeight = dp(26); setPadding(dp(3), dp(2), dp(3), dp(2))
            }, ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(4) }) }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        setPadding(0, dp(5), 0, dp(5))
    }

    private fun Context.compactText(value: CharSequence, size: Float = 14f, color: Int = ink) = TextView(this).apply {
        text = value; textSize = size; includeFontPadding = false
        setTextColor(color)
        setPadding(0, dp(4), 0, 0)
    }

    /**
     * Draw numbers get bold dark red text only. Predicted hits get bold yellow on a dark red
     * background. Exclusive spans keep later appended text from taking the style.
     */
    private fun markHit(builder: SpannableStringBuilder, start: Int, end: Int, draw: Boolean) {
        builder.setSpan(
            ForegroundColorSpan(if (draw) hitRed else hitYellow),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        if (!draw) {
            builder.setSpan(BackgroundColorSpan(hitRed), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        builder.setSpan(
            StyleSpan(Typeface.BOLD),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }

    /**
     * With draw set, the marks use draw colours.
     */
    private fun Context.resultGroup(group: NativeRecommendationNumbers.Group, draw: Boolean = false): View {
        // Large ticket lists are shown five per line inside a fixed-height scroll box.
        val scrollable = group.tickets && group.values.size > 30
        val numbers = SpannableStringBuilder().apply {
            if (!scrollable) append(group.label).append("  ")
            group.values.forEachIndexed { index, value ->
                if (index > 0) append(if (scrollable && index % 5 == 0) "\n" else group.separator)
                val start = length
                append(value)
                // A highlighted index marks the whole value. Otherwise matchedDigits gives
                // character offsets within that value, so "385" with offsets [0, 2] marks only the
                // 3 and the 5.
                if (index in group.highlighted) markHit(this, start, length, draw)
                else group.matchedDigits[index]?.forEach { digit ->
                    val digitStart = start + digit
                    markHit(this, digitStart, digitStart + 1, draw)
                }
            }
        }
        // Short groups are one line of text with the label prefixed. Long ticket lists put the
        // label above a 180dp scroll box.
        if (!scrollable) return compactText(numbers, 15f)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(compactText(group.label))
            addView(ScrollView(this@resultGroup).apply {
                // Keep the parent from stealing vertical drags while this inner list scrolls.
                setOnTouchListener { scroll, event ->
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> scroll.parent.requestDisallowInterceptTouchEvent(true)
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                            scroll.parent.requestDisallowInterceptTouchEvent(false)
                    }
                    // Returning false still lets the ScrollView handle the event itself.
                    false
                }
                // Monospace keeps the five-per-line columns aligned.
                addView(compactText(numbers, 15f).apply { typeface = Typeface.MONOSPACE })
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(180),
            ))
        }
    }

    /**
     * The text comes from NativeRecommendationSocialData.result(). A hit is bold yellow on a red
     * badge, a miss is black, and any other status is ink.
     */
    fun Context.outcome(row: JSONObject) = TextView(this).apply {
        val hit = row.optString("resultStatus") == "hit"
        text = NativeRecommendationSocialData.result(row)
        textSize = 15f
        setTextColor(when (row.optString("resultStatus")) {
            "hit" -> hitYellow
            "miss" -> Color.BLACK
            else -> ink
        })
        includeFontPadding = false
        if (hit) {
            typeface = Typeface.DEFAULT_BOLD
            background = rounded(hitRed, 5)
        }
        setPadding(dp(7), dp(3), dp(7), dp(3))
    }

    /**
     * Draw groups come first with draw styling; drawText is shown only when there are none.
     * Prediction groups without values are dropped. fallbackPrediction is used only when no group
     * remains.
     */
    fun Context.outcomeNumbers(row: JSONObject, fallbackPrediction: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        val drawGroups = NativeRecommendationNumbers.drawGroups(row)
        drawGroups.forEach { addView(resultGroup(it, true)) }
        if (drawGroups.isEmpty()) row.optString("drawText").takeIf { it.isNotBlank() }
            ?.let { addView(compactText("开奖号码  $it")) }
        val predictions = NativeRecommendationNumbers.predictions(row).filter { it.values.isNotEmpty() }
        if (predictions.isNotEmpty()) predictions.forEach { addView(resultGroup(it)) }
        else if (fallbackPrediction.isNotBlank()) addView(compactText("参考号码  $fallbackPrediction", 15f))
    }

    /**
     * Official rows read targetPeriod and drawAt; others read issue and eventStartAt. drawDate is
     * tried first for the date in both cases.
     */
    fun Context.period(row: JSONObject, official: Boolean = false, open: (() -> Unit)? = null): View = card().apply {
        setPadding(dp(12), dp(8), dp(12), dp(8))
        val issue = row.optString(if (official) "targetPeriod" else "issue")
        val date = NativeRecommendationSocialData.optionalText(row, "drawDate").ifBlank {
            NativeRecommendationSocialData.optionalText(
                row,
                if (official) "drawAt" else "eventStartAt",
            )
        }
        val displayIssue = NativeRecommendationSocialData.issueWithDate(issue, date, true)
        addView(LinearLayout(this@period).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Missing fields fall back to a name derived from the row and a placeholder for the
            // play.
            val game = row.optString("gameName").ifBlank { NativeRecommendationNumbers.name(row) }
            val play = row.optString("playKey").ifBlank { "玩法待确认" }
            addView(compactText("$game · $play", 16f).apply {
                typeface = Typeface.DEFAULT_BOLD
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(outcome(row))
        })
        val periodResult = row.optJSONObject("periodResult")
        val consecutive = periodResult?.optInt("streakLength") ?: 0
        val periodStatus = periodResult?.optString("resultStatus")
        // Blank parts are dropped before joining, so without a streak only the issue line shows.
        addView(compactText(listOf(
            displayIssue,
            if (consecutive > 0 && periodStatus in setOf("hit", "miss")) buildString {
                if (periodStatus != row.optString("resultStatus")) append("本期合并")
                append("连").append(if (periodStatus == "hit") "中" else "挂")
                append("第").append(consecutive).append("期")
            } else "",
        ).filter { it.isNotBlank() }.joinToString(" · "), 13f, 0xff636363.toInt()))
        // Archived rows show only the notice and the draw numbers, never predictions.
        if (row.optBoolean("archived")) {
            addView(compactText("内容已删除，结算结果保留", 13f))
            NativeRecommendationNumbers.drawGroups(row).forEach { addView(resultGroup(it, true)) }
        } else if (!row.optBoolean("locked") && !row.optBoolean("permissionRequired")) {
            // The text falls back to recommendationText, then the official snapshot's current
            // text, then the selection text for other rows.
            val text = row.optString("recommendationText").ifBlank {
                if (official) row.optJSONObject("snapshot")?.optJSONObject("current")
                    ?.optString("recommendationText").orEmpty()
                else NativeRecommendationPresentation.selectionText(row)
            }
            addView(outcomeNumbers(row, text))
        } else open?.let {
            addView(pill("查看", true, it),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(4) })
        }
        // When open is given, the whole card is clickable in every branch above.
        open?.let { action -> setOnClickListener { action() } }
    }

    // The same builders called with the context as first argument, as the community screens call them.
    @JvmName("dpFor") fun dp(context: Context, value: Int) = context.dp(value)
    @JvmName("roundedFor") fun rounded(context: Context, color: Int, radius: Int = 9) = context.rounded(color, radius)
    @JvmName("headingFor") fun heading(context: Context, value: String, size: Float = 16f) = context.heading(value, size)
    @JvmName("cardFor") fun card(context: Context) = context.card()
    @JvmName("actionBarFor") fun actionBar(context: Context, entries: List<Pair<String, () -> Unit>>, topPadding: Int = 0) = context.actionBar(entries, topPadding)
    @JvmName("aiControlsFor") fun aiControls(context: Context, entries: List<Pair<String, () -> Unit>>, textSizeSp: Float = 16f, selectFirst: Boolean = false, dropdown: Boolean = false, initialSelection: Int = if (selectFirst) 0 else -1) =
        context.aiControls(entries, textSizeSp, selectFirst, dropdown, initialSelection)
    @JvmName("pillFor") fun pill(context: Context, value: String, selected: Boolean = false, action: () -> Unit) = context.pill(value, selected, action)
    @JvmName("numberLineFor") fun numberLine(context: Context, title: String, values: List<String>, highlights: Set<String> = emptySet(), draw: Boolean = false) = context.numberLine(title, values, highlights, draw)
    @JvmName("outcomeFor") fun outcome(context: Context, row: JSONObject) = context.outcome(row)
    @JvmName("outcomeNumbersFor") fun outcomeNumbers(context: Context, row: JSONObject, fallbackPrediction: String) = context.outcomeNumbers(row, fallbackPrediction)
    @JvmName("periodFor") fun period(context: Context, row: JSONObject, official: Boolean = false, open: (() -> Unit)? = null) = context.period(row, official, open)
}
