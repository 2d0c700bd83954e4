/*
 * Builds the dark, vertically scrolling marketing home screen in code and forwards every tap to
 * one Listener. The feature row, category strip, section heading and story banner are built once
 * in init. The resume button, category row and featured grid are held in fields so that
 * renderResume, renderCategories and renderFeatured can refill them later, in any order and as
 * often as needed. Images are never fetched here: poster and artwork requests go to the two loader
 * lambdas passed to the constructor. Until a render method runs, the resume button stays hidden
 * and the category row and grid stay empty.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.elvozo.app.nativeapp.NativeMarketingIcon

/**
 * Native marketing home scrollview. Composed of:
 *  - feature row (two large entry cards)
 *  - resume button
 *  - category strip
 *  - featured templates 2-col grid
 *  - story banner
 *
 * Caller wires callbacks. Each render method redraws only its own section.
 */
class NativeMarketingHomeView(
    context: Context,
    private val posterLoader: (NativeMarketingTemplate, ImageView) -> Unit,
    private val artworkLoader: (String, ImageView) -> Unit,
    private val listener: Listener
) : ScrollView(context) {

    /**
     * Receives every user action on this screen; the view keeps no state about what was chosen and
     * only passes the ids, scenes and templates along.
     */
    interface Listener {
        fun onStartCreation(sceneId: String, prompt: String)
        fun onStartWithLeadActor()
        fun onResumeCreation()
        fun onOpenIdeaCategory(categoryId: String)
        fun onTemplateSelected(template: NativeMarketingTemplate)
    }

    /**
     * Holds the template grid. init adds it to the layout once, and renderFeatured clears and
     * refills it on each call.
     */
    private val featured = LinearLayout(context)
    /**
     * Created once and put inside the horizontal strip by categoryStrip; renderCategories only
     * swaps its children, so the strip itself is never rebuilt.
     */
    private val categoryRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    /**
     * A wrapping label of up to two lines. It stays GONE until renderResume receives a non-null
     * mode.
     */
    private val resumeButton = Button(context, null, android.R.attr.borderlessButtonStyle).apply {
        isAllCaps = false
        textSize = 13f
        setTextColor(0xFFF5F5F5.toInt())
        isSingleLine = false
        maxLines = 2
        minHeight = dp(48)
        minimumHeight = dp(48)
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14), dp(8), dp(14), dp(8))
        background = NativeMarketingTheme.ripple(context, 0xFF141416.toInt(), 0xFF35353A.toInt(), 10)
        // Trailing next-arrow icon.
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            null,
            null,
            NativeMarketingIcon("next", 0xFFA7A7AE.toInt(), dp(16)),
            null
        )
        // Clicks always reach the listener; whether there is anything to resume is decided by the
        // caller through renderResume.
        setOnClickListener { listener.onResumeCreation() }
        visibility = View.GONE
    }

    /**
     * Child order below sets the on-screen order: features, resume, categories, heading, grid,
     * banner. categoryStrip must run only once, because categoryRow can have only one parent and a
     * second addView would throw.
     */
    init {
        // Stretches the content column to at least the viewport height when the sections are
        // shorter than the screen.
        setFillViewport(true)
        // No overscroll edge effect.
        overScrollMode = OVER_SCROLL_NEVER
        setBackgroundColor(0xFF0B0B0D.toInt())
        // Content may draw into the padding area.
        clipToPadding = false

        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        content.setPadding(
            dp(16),
            dp(9),
            dp(16),
            dp(104)
        )
        addView(content, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))

        // Each section is added with its own top and bottom margins, so the spacing between
        // sections lives here, not inside the builders.
        content.addView(featureRow(), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        content.addView(resumeButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(8) })
        content.addView(categoryStrip(), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(19); bottomMargin = dp(20) })
        content.addView(sectionHeading(), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        // The empty and filled branches of renderFeatured set the orientation again, so it stays
        // vertical after any render.
        featured.orientation = LinearLayout.VERTICAL
        featured.gravity = Gravity.TOP
        featured.contentDescription = "创作灵感双列网格"
        content.addView(featured, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(11) })
        // The banner gets a fixed 143 dp height, which matches its own minimumHeight, so the
        // artwork never resizes with the text.
        content.addView(storyBanner(), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(143)
        ).apply {
            topMargin = dp(18)
            bottomMargin = dp(4)
        })
    }

    /**
     * A null mode hides the button. Any other value shows it, with one label for "link" and a
     * second label for every other mode, including unknown ones.
     */
    fun renderResume(mode: String?) {
        resumeButton.visibility = if (mode == null) View.GONE else View.VISIBLE
        if (mode != null) {
            // The same string is also used as the content description, so screen readers announce
            // exactly what is shown.
            val label = "继续上次编辑 · ${if (mode == "link") "视频链接" else "想法"}"
            resumeButton.text = label
            resumeButton.contentDescription = label
        }
    }

    /**
     * Rebuilds the grid on each call with fresh card views. Only the first 8 templates are shown,
     * which gives at most 4 rows of 2.
     */
    fun renderFeatured(templates: List<NativeMarketingTemplate>) {
        featured.removeAllViews()
        val items = templates.take(8)
        // With no templates a placeholder is shown instead. Its button opens the "hot" category,
        // so the section is never blank.
        if (items.isEmpty()) {
            featured.orientation = LinearLayout.VERTICAL
            featured.addView(emptyIdeas(), LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            return
        }

        featured.orientation = LinearLayout.VERTICAL
        // chunked(2) pairs the templates into rows. For example, 5 templates become rows of sizes
        // 2, 2 and 1.
        items.chunked(2).forEachIndexed { rowIndex, rowItems ->
            val row = LinearLayout(featured.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
            }
            rowItems.forEachIndexed { columnIndex, template ->
                val card = NativeMarketingTemplateCardView(row.context, posterLoader, listener::onTemplateSelected).apply {
                    bind(template)
                    minimumHeight = dp(48)
                }
                // Zero width with weight 1 splits each row evenly. Only the second column gets a
                // start margin, so the gap sits between the cards and not at the edge.
                row.addView(card, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    if (columnIndex > 0) marginStart = dp(11)
                })
            }
            // An invisible spacer with the same weight and margin fills the empty column, so a
            // lone last card keeps half the width instead of stretching across.
            if (rowItems.size == 1) {
                row.addView(View(row.context), LinearLayout.LayoutParams(0, 1, 1f).apply {
                    marginStart = dp(11)
                })
            }
            featured.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Rows after the first are spaced 16 dp apart, and the first row sits right under
                // the heading.
                if (rowIndex > 0) topMargin = dp(16)
            })
        }
    }

    // Two large feature cards. The first card's weight grows with the screen
    // width relative to its natural width, clamped to 1..1.62.
    private fun featureRow(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
        // Both sizes are converted as sp, so the user's font scale makes the natural width larger
        // and the first card's weight smaller.
        val titleSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22f, resources.displayMetrics)
        // Widest line: four title glyphs or nine subtitle glyphs.
        val subtitleSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, resources.displayMetrics)
        val widestLine = maxOf(titleSp * 4, subtitleSp * 9)
        val horizontalChrome = dp(24)
        val naturalSquareWidth = (widestLine + horizontalChrome).toFloat()
        // Worked example: at density 3 and font scale 1.3, dp(n) gives 3n px, title 85.8 and
        // subtitle 39 px. widestLine is max(343.2, 351) = 351, natural width is 351 + 72 = 423,
        // and a 392 dp screen gives 1050 / 423 − 1 ≈ 1.48. The first card then takes about 1.48 /
        // 2.48 of the row.
        val widthAwareAspect = (dp(resources.configuration.screenWidthDp - 42) / naturalSquareWidth - 1f)
            .coerceIn(1f, 1.62f)
        addView(
            featureCard(
                "我的想法",
                "说出想法，拍出好故事",
                "create",
                0xFF1D1F21.toInt(),
                0xFF68686C.toInt(),
                CardDescription = "我的想法，进入开始创作",
                action = { listener.onStartCreation(sceneId = "custom", prompt = "") }
            ),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, widthAwareAspect)
        )
        // The second card keeps weight 1 and a 10 dp start gap, so only the first card's weight
        // changes with the screen.
        addView(
            featureCard(
                "主角是我",
                "你的形象，你的声音",
                "scanFace",
                0xFF2B2B2E.toInt(),
                CardDescription = "主角是我，选择主角开始创作",
                action = listener::onStartWithLeadActor
            ),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                marginStart = dp(10)
            }
        )
    }

    /**
     * Builds one large tappable card with a centred icon, title and subtitle. stroke defaults to
     * 0, so the second card is drawn with fill only.
     */
    private fun featureCard(
        title: String,
        subtitle: String,
        icon: String,
        fill: Int,
        stroke: Int = 0,
        CardDescription: String,
        action: () -> Unit
    ) = FrameLayout(context).apply {
        minimumHeight = dp(133)
        isClickable = true
        isFocusable = true
        contentDescription = CardDescription
        // clipToOutline clips the ripple and children to the rounded background outline, which has
        // a radius of 12.
        background = NativeMarketingTheme.ripple(context, fill, stroke, 12)
        clipToOutline = true
        setOnClickListener { action() }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(10), dp(18), dp(10), dp(18))
        }
        // The icon box is 46 × 38 dp, which leaves width for the sparkle badge that featureIcon
        // pins to the top end.
        content.addView(featureIcon(icon), LinearLayout.LayoutParams(dp(46), dp(38)))
        content.addView(NativeMarketingTheme.title(this@NativeMarketingHomeView.context, title, 22f).apply {
            gravity = Gravity.CENTER
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        content.addView(NativeMarketingTheme.text(this@NativeMarketingHomeView.context, subtitle, 10f, true).apply {
            gravity = Gravity.CENTER
            setTextColor(0xFFB7B8C0.toInt())
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /**
     * Stacks three rounded frames of 38, 32 and 26 dp, two outlined rings around a light filled
     * square, with the glyph in the middle. The whole icon is hidden from accessibility because
     * the enclosing card already carries the description.
     */
    private fun featureIcon(name: String) = FrameLayout(context).apply {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        val outer = FrameLayout(context).apply { background = NativeMarketingTheme.surface(context, 0x00000000, 0xFF414348.toInt(), 10) }
        val middle = FrameLayout(context).apply { background = NativeMarketingTheme.surface(context, 0x00000000, 0xFF414348.toInt(), 9) }
        val inner = FrameLayout(context).apply { background = NativeMarketingTheme.surface(context, 0xFFF1F1F3.toInt(), 0x00000000, 7) }
        // "create" draws a plus from two crossed 14 × 3 dp bars. Every other name is handed to
        // decorativeIcon.
        if (name == "create") {
            val horizontal = View(inner.context).apply { background = NativeMarketingTheme.surface(context, 0xFF25262A.toInt(), 0x00000000, 1) }
            inner.addView(horizontal, FrameLayout.LayoutParams(dp(14), dp(3), Gravity.CENTER))
            val vertical = View(inner.context).apply { background = NativeMarketingTheme.surface(context, 0xFF25262A.toInt(), 0x00000000, 1) }
            inner.addView(vertical, FrameLayout.LayoutParams(dp(3), dp(14), Gravity.CENTER))
        } else {
            inner.addView(decorativeIcon(name, 0xFF292A2E.toInt(), dp(22)), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
        }
        middle.addView(inner, FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER))
        outer.addView(middle, FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER))
        addView(outer, FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER))
        // Only the "create" icon gets the extra pink sparkle at its top-end corner.
        if (name == "create") {
            addView(decorativeIcon("sparkles", 0xFFFF9AB8.toInt(), dp(14)), FrameLayout.LayoutParams(dp(14), dp(14), Gravity.TOP or Gravity.END))
        }
    }

    /**
     * The scroll bar and overscroll glow are both off. The row wraps its content, so it scrolls
     * only when the shortcuts are wider than the screen.
     */
    private fun categoryStrip(): HorizontalScrollView = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        addView(categoryRow, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Clears and rebuilds every shortcut. The accessibility summary includes the item count, so it
     * is recomputed on each call, and an empty list leaves the strip blank.
     */
    fun renderCategories(categories: List<NativeMarketingIdeaCategory>) {
        categoryRow.removeAllViews()
        categoryRow.contentDescription = "模板分类，共${categories.size}项，可左右滑动"
        categories.forEachIndexed { index, category ->
            val shortcut = categoryShortcut(category)
            categoryRow.addView(shortcut, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { if (index > 0) marginStart = dp(4) })
        }
    }

    /**
     * A 68 × 55 dp minimum tap target. The icon tint and background come from categoryStyle and
     * the label from the category, and a tap sends the raw id to the listener.
     */
    private fun categoryShortcut(category: NativeMarketingIdeaCategory) = LinearLayout(context).apply {
        val style = categoryStyle(category.id)
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        minimumHeight = dp(55)
        minimumWidth = dp(68)
        isClickable = true
        isFocusable = true
        setPadding(dp(6), dp(4), dp(6), dp(4))
        contentDescription = "打开${category.label}分类"
        background = NativeMarketingTheme.ripple(context, 0xFF0B0B0D.toInt(), 0, 8)
        setOnClickListener { listener.onOpenIdeaCategory(category.id) }
        val icon = FrameLayout(context).apply {
            background = NativeMarketingTheme.surface(context, style.fill, 0, 13)
            addView(
                decorativeIcon(style.icon, style.ink, dp(20)),
                FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER)
            )
        }
        addView(icon, LinearLayout.LayoutParams(dp(38), dp(38)))
        addView(NativeMarketingTheme.text(context, category.label, 11f).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(7) })
    }

    /**
     * The title takes weight 1, which pushes the "more" button to the end of the row. The button
     * opens the "hot" category, the same one the empty-grid placeholder uses.
     */
    private fun sectionHeading() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(32)
        val heading = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(NativeMarketingTheme.title(context, "创作灵感", 16f))
            addView(View(context).apply {
                background = NativeMarketingTheme.surface(context, 0xFFF7A3B9.toInt(), 0, 3)
            }, LinearLayout.LayoutParams(dp(5), dp(5)).apply { marginStart = dp(7) })
        }
        addView(heading, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The theme button is restyled here with a trailing arrow, a smaller text size, tighter
        // padding and a background that matches the page.
        val more = NativeMarketingTheme.button(context, "发现更多", false) { listener.onOpenIdeaCategory("hot") }.apply {
            contentDescription = "发现更多热门创作灵感"
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                NativeMarketingIcon("next", 0xFFA7A7AE.toInt(), dp(16)),
                null
            )
            compoundDrawablePadding = dp(2)
            background = NativeMarketingTheme.ripple(context, 0xFF0B0B0D.toInt(), 0, 8)
            setPadding(dp(10), dp(6), dp(8), dp(6))
            textSize = 12f
        }
        addView(more, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * A placeholder shown only when renderFeatured gets no templates. It is at least 128 dp tall,
     * so the layout does not collapse while templates are missing.
     */
    private fun emptyIdeas() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        minimumHeight = dp(128)
        background = NativeMarketingTheme.surface(context)
        setPadding(dp(16), dp(20), dp(16), dp(20))
        addView(NativeMarketingTheme.title(context, "精选灵感正在同步", 16f).apply { gravity = Gravity.CENTER })
        addView(NativeMarketingTheme.button(context, "查看热门灵感", false) { listener.onOpenIdeaCategory("hot") }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(12) })
    }

    // Story banner that starts a "daily" creation.
    private fun storyBanner() = FrameLayout(context).apply {
        // The whole banner is one click target that starts the "daily" scene with a fixed prompt.
        // The text inside is not separately clickable.
        minimumHeight = dp(143)
        isClickable = true
        isFocusable = true
        contentDescription = "每家门店都有自己的故事，开始创作"
        background = NativeMarketingTheme.ripple(context, 0xFF141416.toInt(), 0, 14)
        clipToOutline = true
        setOnClickListener {
            listener.onStartCreation(
                sceneId = "daily",
                prompt = "记录真实门店日常，展示整洁环境和用心服务，语气自然亲切。"
            )
        }
        // Background artwork, focal point slightly above centre.
        val artworkView = NativeMarketingFocalImageView(context, 0.5f, 0.4f).apply {
            // The artwork is decorative and hidden from accessibility; the banner's own
            // description covers it.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            setTone(0.7f, 0.42f)
            // The image is requested as soon as the banner is built in init, through the
            // constructor's artworkLoader, before any render method is called.
            artworkLoader("design/outdoor-charity.jpg", this)
        }
        // FrameLayout draws later children on top, so the order of artwork, then scrim, then text
        // must be kept for the text to sit above the darkened image.
        addView(artworkView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        // Left-to-right black scrim (~85% / ~40% / 0%) so the text on the left stays readable.
        val gradientView = View(context).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xD9000000.toInt(), 0x66000000, 0x00000000)
            )
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        addView(gradientView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(18))
            addView(NativeMarketingTheme.text(context, "每家门店，都有自己的故事", 11f, true))
            addView(NativeMarketingTheme.title(context, "把今天，认真记录下来。", 18f).apply {
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
            addView(NativeMarketingTheme.text(context, "开始创作  ↗", 11f), LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) })
        }
        // The text column fills the banner and centres vertically, so the three lines stay in the
        // middle at any banner height.
        addView(content, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
    }

    /**
     * Groups the icon name, background fill and icon tint used by one category shortcut.
     */
    private data class CategoryStyle(val icon: String, val fill: Int, val ink: Int)

    /**
     * Matching is by exact id. Several ids share a style, and any unknown id falls back to the
     * neutral "grid" style rather than failing.
     */
    private fun categoryStyle(id: String): CategoryStyle = when (id) {
        "hot", "recommended" -> CategoryStyle("sparkles", 0xFF261920.toInt(), 0xFFE49BB0.toInt())
        "daily-operation", "owner-story" -> CategoryStyle("clapper", 0xFF272318.toInt(), 0xFFCAB879.toInt())
        "event-notice" -> CategoryStyle("megaphone", 0xFF272318.toInt(), 0xFFCAB879.toInt())
        "practical-qa" -> CategoryStyle("badgeInfo", 0xFF152428.toInt(), 0xFF91C7CF.toInt())
        "story-interaction" -> CategoryStyle("play", 0xFF261920.toInt(), 0xFFE49BB0.toInt())
        "store-showcase" -> CategoryStyle("store", 0xFF152428.toInt(), 0xFF91C7CF.toInt())
        "gameplay-basics" -> CategoryStyle("ideas", 0xFF211D2D.toInt(), 0xFFB7A1D6.toInt())
        "owner-persona" -> CategoryStyle("person", 0xFF211D2D.toInt(), 0xFFB7A1D6.toInt())
        "public-service" -> CategoryStyle("ideas", 0xFF211D2D.toInt(), 0xFFB7A1D6.toInt())
        "fraud-prevention" -> CategoryStyle("shield", 0xFF272318.toInt(), 0xFFCAB879.toInt())
        else -> CategoryStyle("grid", 0xFF202023.toInt(), 0xFFB6B6C0.toInt())
    }

    /**
     * Builds an image sized by the caller's layout params. It has no description and is hidden
     * from accessibility, so screen readers read the parent's text instead.
     */
    private fun decorativeIcon(name: String, color: Int, size: Int) = ImageView(context).apply {
        setImageDrawable(NativeMarketingIcon(name, color, size))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        contentDescription = null
    }

    /**
     * All sizes in this view go through the theme's dp helper, so every pixel value in the class
     * comes from this one conversion.
     */
    private fun dp(value: Int) = NativeMarketingTheme.dp(context, value)
}
