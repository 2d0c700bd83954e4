/*
 * Shows the works tab of the marketing screen: a tab header, a heading, and a list of work cards
 * that is rebuilt on every submit. Its cover, video and fullscreen callbacks pass unchanged into
 * each NativeMarketingWorkCardView, and opening a card's detail calls onOpenWork. It keeps a
 * single activeCard, so only one card's playback stays alive. Activating a different card releases
 * the previous one, and submit releases the current one before it drops the old views. ISO-8601
 * timestamps in a work's meta are rewritten for display by displayMeta, and any other text is
 * shown as it is.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import com.elvozo.app.nativeapp.NativeMarketingIcon
import com.elvozo.app.nativeapp.NativeProfessionalMarketingStyle
import com.elvozo.app.theme.AppPalette
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class NativeMarketingWorksView(
    context: Context,
    private val taskCount: Int,
    private val worksCount: Int,
    private val onBackToTasks: () -> Unit,
    private val onOpenWork: (NativeMarketingResult) -> Unit,
    private val coverLoader: (NativeMarketingResult, ImageView, (Result<Unit>) -> Unit) -> Unit,
    private val requestVideo: (
        NativeMarketingResult,
        (File) -> Unit,
        (String) -> Unit,
    ) -> Unit,
    private val onOpenFullscreen: (NativeMarketingResult) -> Unit,
    private val onRefresh: () -> Unit,
) : LinearLayout(context) {
    private val colors: AppPalette = NativeProfessionalMarketingStyle.colors
    private val content = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * onSelectWorks does nothing because this view already is the works tab, while choosing tasks
     * goes to onBackToTasks.
     */
    private val tabs = NativeMarketingTaskTabsView(
        context = context,
        onTasks = onBackToTasks,
        onWorks = {},
        onRefresh = onRefresh,
    )
    /**
     * This holds the card whose media last reported an interaction; it is null after each submit
     * until a card is touched.
     */
    private var activeCard: NativeMarketingWorkCardView? = null

    init {
        orientation = VERTICAL
        setPadding(dp(16), 0, dp(16), dp(22))

        addView(tabs, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val heading = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                NativeMarketingTaskUi.title(context, "全部作品", 16f),
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
            )
        }
        addView(
            heading,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(13)
                bottomMargin = dp(8)
            },
        )

        addView(content)
        // The first render uses the constructor's worksCount, and submit later replaces it with
        // the real list size, while taskCount always stays as constructed.
        tabs.render(taskCount, worksCount, "works")
    }

    /**
     * Each call replaces the whole list; an empty list shows a placeholder panel instead of cards.
     */
    fun submit(works: List<NativeMarketingResult>) {
        // Playback must be released before removeAllViews, because once the views are gone this
        // view keeps no other reference to the playing card.
        activeCard?.releasePlayback()
        activeCard = null
        content.removeAllViews()
        tabs.render(taskCount, works.size, "works")
        // On an empty list the method returns early, and activeCard stays null.
        if (works.isEmpty()) {
            content.addView(
                LinearLayout(context).apply {
                    orientation = VERTICAL
                    gravity = Gravity.CENTER
                    minimumHeight = dp(150)
                    setPadding(dp(20), dp(22), dp(20), dp(22))
                    background = NativeMarketingTaskUi.surface(context)
                    addView(
                        NativeMarketingTaskUi.title(context, "还没有可播放的作品", 16f).apply {
                            gravity = Gravity.CENTER
                        },
                    )
                    addView(
                        NativeMarketingTaskUi.body(context, "完成的成片会出现在这里。", true).apply {
                            textSize = 12f
                            gravity = Gravity.CENTER
                            setPadding(0, dp(6), 0, 0)
                        },
                    )
                },
            )
            return
        }
        // For example, template title "A" with an unparsable meta "x" gives "A · x", a null title
        // with blank meta gives "已完成", and spacers go only between cards, so 3 cards get 2 gaps of
        // 8 dp.
        works.forEachIndexed { index, result ->
            if (index > 0) {
                content.addView(Space(context), LayoutParams(1, dp(8)))
            }
            // Template title and formatted meta, skipping blank parts.
            val meta = listOf(result.sourceTemplate?.title, displayMeta(result.meta))
                .filter { !it.isNullOrBlank() }
                .joinToString(" · ")
                .ifBlank { "已完成" }
            content.addView(NativeMarketingWorkCardView(
                context = context,
                work = result,
                meta = meta,
                coverLoader = coverLoader,
                requestVideo = requestVideo,
                onActivate = { card ->
                    if (activeCard !== card) {
                        // Because the check compares identity, repeated touches on the already
                        // active card never release its own playback.
                        activeCard?.releasePlayback()
                        activeCard = card
                    }
                },
                onOpenDetail = { onOpenWork(it) },
                onOpenFullscreen = onOpenFullscreen,
            ))
        }
    }

    /**
     * Builds a compact button at least 34 dp high with a ripple over a rounded field-colored
     * surface; only the label "刷新" gets a leading refresh icon.
     */
    private fun compactButton(
        label: String,
        description: String,
        action: () -> Unit,
    ): Button = Button(context).apply {
        text = label
        contentDescription = description
        if (label == "刷新") {
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                NativeMarketingIcon("refresh", colors.text, dp(18)),
                null,
                null,
                null,
            )
            compoundDrawablePadding = dp(5)
        }
        textSize = 13f
        isAllCaps = false
        // Both minimum-width setters are cleared so the 12 dp side padding alone decides the
        // width.
        setMinWidth(0)
        setMinimumWidth(0)
        setMinHeight(dp(34))
        setMinimumHeight(dp(34))
        stateListAnimator = null
        gravity = Gravity.CENTER
        setPadding(dp(12), 0, dp(12), 0)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(colors.text)
        background = RippleDrawable(
            ColorStateList.valueOf(colors.wash),
            NativeMarketingTaskUi.surface(context, colors.field, colors.border, 17),
            null,
        )
        setOnClickListener { action() }
    }

    /**
     * An ISO-8601 instant is shown in the device's time zone as "M月d日 HH:mm" if it falls in the
     * current year and as "yyyy年M月d日" otherwise, so older items drop the time; any text that fails
     * to parse comes back unchanged.
     */
    private fun displayMeta(value: String): String = runCatching { Instant.parse(value) }
        .getOrNull()
        ?.let { timestamp ->
            val zone = timestamp.atZone(ZoneId.systemDefault())
            val today = Instant.now().atZone(ZoneId.systemDefault())
            // Comparing only years means a timestamp from late in the previous year loses its
            // time, even when it is only hours old.
            val pattern = if (zone.year == today.year) "M月d日 HH:mm" else "yyyy年M月d日"
            zone.format(DateTimeFormatter.ofPattern(pattern))
        }
        ?: value

    private fun dp(value: Int): Int = NativeMarketingTaskUi.dp(context, value)
}
