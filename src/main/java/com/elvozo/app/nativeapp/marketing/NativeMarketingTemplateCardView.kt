/*
 * Builds a vertical template card: a cover frame holding the poster, with a duration badge in its
 * top-start corner, then a label block with business and style above a two-line title. The views
 * are made once in init. bind fills them for a template and remembers it, so one card can be
 * reused for other items. Tapping the card passes the last bound template to onOpen, and the
 * poster image comes from the posterLoader callback.
 */
package com.elvozo.app.nativeapp.marketing

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.elvozo.app.nativeapp.NativeMarketingIcon

/**
 * The lint suppression is needed because the constructor takes callbacks, so this view cannot be
 * inflated from XML.
 */
@SuppressLint("ViewConstructor")
class NativeMarketingTemplateCardView(
    context: Context,
    private val posterLoader: (NativeMarketingTemplate, ImageView) -> Unit,
    private val onOpen: (NativeMarketingTemplate) -> Unit,
) : LinearLayout(context) {
    /**
     * Stays null until the first bind, so a tap before then does nothing.
     */
    private var current: NativeMarketingTemplate? = null
    private val poster = NativeMarketingCoverImageView(context)
    /**
     * The sizes passed here are replaced in init: 10f for the badge and meta, 14f for the title.
     */
    private val duration = NativeMarketingTheme.text(context, "", 12f)
    private val meta = NativeMarketingTheme.text(context, "", 12f, true)
    private val title = NativeMarketingTheme.text(context, "", 15f)

    init {
        orientation = VERTICAL
        isClickable = true
        isFocusable = true
        background = NativeMarketingTheme.ripple(context, 0, 0, 14)

        val cover = NativeMarketingAspectFrame(context, 3, 4).apply {
            background = NativeMarketingTheme.surface(context, 0xff1c1c1f.toInt(), 0, 14)
            clipToOutline = true
        }
        // Hidden from accessibility because the card's own contentDescription already names the
        // template.
        poster.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        cover.addView(
            poster,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )

        duration.apply {
            gravity = Gravity.CENTER
            textSize = 10f
            background = NativeMarketingTheme.surface(context, 0x990c0c10.toInt(), 0, 5)
            setPadding(
                NativeMarketingTheme.dp(context, 5),
                NativeMarketingTheme.dp(context, 3),
                NativeMarketingTheme.dp(context, 5),
                NativeMarketingTheme.dp(context, 3),
            )
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                NativeMarketingIcon("playSmall", 0xfff5f5f5.toInt(), NativeMarketingTheme.dp(context, 9)),
                null,
                null,
                null,
            )
            compoundDrawablePadding = NativeMarketingTheme.dp(context, 3)
        }
        cover.addView(
            duration,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
                setMargins(NativeMarketingTheme.dp(context, 9), NativeMarketingTheme.dp(context, 9), 0, 0)
            },
        )
        addView(cover, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val label = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(
                NativeMarketingTheme.dp(context, 2),
                NativeMarketingTheme.dp(context, 8),
                NativeMarketingTheme.dp(context, 2),
                NativeMarketingTheme.dp(context, 4),
            )
        }
        meta.textSize = 10f
        title.apply {
            textSize = 14f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            maxLines = 2
        }
        label.addView(meta)
        label.addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = NativeMarketingTheme.dp(context, 4)
        })
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Reads current at tap time, so after a rebind a tap opens the newest template.
        setOnClickListener { current?.let(onOpen) }
    }

    fun bind(item: NativeMarketingTemplate) {
        current = item
        // For durationSeconds 15 the badge reads "15秒".
        duration.text = "${item.durationSeconds}秒"
        meta.text = "${item.business} · ${item.style}"
        title.text = item.title
        contentDescription = "${item.title}，${item.business} · ${item.style}，${item.durationSeconds}秒，查看模板"
        poster.applyCoverStandard(item.id)
        // Cleared before loading so a reused card does not show the previous template's poster
        // while the new one loads, or if the loader sets nothing.
        poster.setImageDrawable(null)
        posterLoader(item, poster)
    }
}
