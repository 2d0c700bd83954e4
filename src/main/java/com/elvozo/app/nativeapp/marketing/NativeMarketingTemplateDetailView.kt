/*
 * Builds a dark, scrollable detail screen for one NativeMarketingTemplate: a preview player beside
 * or above a column of facts and the use button, followed by lists of required and optional inputs
 * and a description. The constructor assembles the whole view tree once, and bind then fills it
 * from a template and remembers that template as current, so the button and the player act on the
 * last bound one. Loading and navigation are handed off: posterLoader goes to the player, and the
 * Listener receives use, full preview and inline preview requests. On every measure pass,
 * onMeasure chooses between a side-by-side and a stacked layout and resizes the preview.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.elvozo.app.nativeapp.NativeMarketingIcon
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appTextColor
import java.io.File

/**
 * Template detail page: a large vertical preview, production facts and a single
 * "use this template" action, followed by the required material and the template description.
 */
internal class NativeMarketingTemplateDetailView(
    context: Context,
    posterLoader: (
        NativeMarketingTemplate,
        ImageView,
        (Result<Unit>) -> Unit,
    ) -> Unit,
    private val listener: Listener,
) : LinearLayout(context) {
    /**
     * Callbacks raised by this view; onUseTemplate and onPreviewTemplate always receive the
     * template that was bound at the time.
     */
    interface Listener {
        fun onUseTemplate(template: NativeMarketingTemplate)
        fun onPreviewTemplate(template: NativeMarketingTemplate)
        /**
         * The default implementation reports an error at once without loading anything, so the
         * inline preview fails unless an implementer overrides this method.
         */
        fun onRequestInlinePreview(
            template: NativeMarketingTemplate,
            onReady: (File) -> Unit,
            onError: (String) -> Unit,
        ) = onError("样片加载能力尚未接入")
    }

    /**
     * Stays null until the first bind call, and until then the use button does nothing.
     */
    private var current: NativeMarketingTemplate? = null
    /**
     * Single child of the ScrollView and holds every section, so its horizontal padding of 16dp on
     * each side is the 32dp that onMeasure subtracts from the width.
     */
    private val content = LinearLayout(context)
    /**
     * The inline preview obtains its sample file through the listener, and opening the full player
     * is also forwarded to the listener.
     */
    private val player = NativeMarketingInlinePreviewView(
        context = context,
        posterLoader = posterLoader,
        previewLoader = listener::onRequestInlinePreview,
        onOpenPlayer = listener::onPreviewTemplate,
    )
    private val kicker = NativeMarketingTheme.text(context, "", 12f)
    private val title = NativeMarketingTheme.title(context, "", 20f)
    private val summary = NativeMarketingTheme.text(context, "", 14f, muted = true)
    private val hero = LinearLayout(context)
    private val information = LinearLayout(context)
    private val duration = NativeMarketingTheme.text(context, "", 13f)
    private val person = NativeMarketingTheme.text(context, "", 13f)
    private val preparation = LinearLayout(context)
    /**
     * Reads current when clicked rather than when created, so it always uses the most recently
     * bound template.
     */
    private val primary = NativeMarketingTheme.button(context, "拍同款", primary = true) {
        current?.let(listener::onUseTemplate)
    }

    init {
        orientation = VERTICAL
        appBackgroundColor(this) { 0xFF0B0B0D.toInt() }
        content.orientation = VERTICAL
        content.setPadding(dp(16), dp(14), dp(16), dp(20))
        hero.orientation = HORIZONTAL
        hero.gravity = Gravity.TOP
        player.contentDescription = "模板竖屏预览"
        // This initial 226×402dp size is replaced by the layout params that onMeasure computes on
        // each pass.
        hero.addView(player, LayoutParams(dp(226), dp(402)))
        information.orientation = VERTICAL
        information.setPadding(dp(12), dp(3), 0, 0)
        appTextColor(kicker) { 0xFFFF9AB8.toInt() }
        kicker.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        information.addView(kicker, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        information.addView(
            title,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(7)
            },
        )
        val rule = View(context)
        appBackgroundColor(rule) { 0xFF35353A.toInt() }
        information.addView(
            rule,
            LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).apply {
                topMargin = dp(17)
                bottomMargin = dp(14)
            },
        )
        information.addView(
            factRow("时长", duration),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        // The aspect value is fixed text and does not come from the template.
        information.addView(
            factRow("画幅", NativeMarketingTheme.text(context, "9:16", 13f)),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(12)
            },
        )
        information.addView(
            factRow("人物", person),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(12)
            },
        )
        primary.textSize = 14f
        primary.setPadding(dp(14), dp(8), dp(14), dp(8))
        appBackground(primary) { NativeMarketingTheme.ripple(context, 0xFFFF9AB8.toInt(), 0xFFFF9AB8.toInt(), 10) }
        primary.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null,
            null,
            NativeMarketingIcon("next", 0xFF17151D.toInt(), dp(16)),
            null,
        )
        primary.compoundDrawablePadding = dp(5)
        information.addView(
            primary,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(22)
            },
        )
        information.addView(
            NativeMarketingTheme.text(context, "带入模板后\n可修改内容", 12f, muted = true),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
            },
        )
        // A width of 0 with weight 1 gives the information column whatever width the player
        // leaves; onMeasure swaps these params when stacking.
        hero.addView(information, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        content.addView(hero, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        content.addView(
            NativeMarketingTheme.title(context, "准备内容", 15f),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(18)
            },
        )
        preparation.orientation = VERTICAL
        preparation.setPadding(dp(13), dp(12), dp(13), dp(12))
        appBackground(preparation) { NativeMarketingTheme.surface(context, 0xFF141416.toInt(), 0xFF35353A.toInt(), 12) }
        content.addView(
            preparation,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(10)
            },
        )

        content.addView(
            NativeMarketingTheme.title(context, "模板说明", 15f),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(18)
            },
        )

        content.addView(
            summary,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(9)
            },
        )
        content.addView(
            NativeMarketingTheme.text(context, "预览展示模板效果，成片以你的素材与内容为准。", 12f, muted = true),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(13)
            },
        )

        // isFillViewport stretches content to at least the visible height when the template's
        // content is short.
        val scroll = ScrollView(context).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            addView(content)
        }
        // A height of 0 with weight 1 makes the scroll area fill this vertical layout's full
        // height.
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun bind(template: NativeMarketingTemplate) {
        current = template
        // Blank parts are dropped and a repeated value appears once, so if the category label and
        // business are equal, only one of them is shown, with no separator.
        kicker.text = listOf(template.categoryLabel, template.business)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" · ")
        title.text = template.title
        summary.text = listOf(template.style, template.summary)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" · ")
        duration.text = "${template.durationSeconds} 秒"
        person.text = when (template.personRequirement) {
            NativeMarketingPersonRequirement.REQUIRED -> "需要出镜"
            NativeMarketingPersonRequirement.OPTIONAL -> "可选出镜"
            NativeMarketingPersonRequirement.NONE -> "无需出镜"
            null -> "自动匹配"
        }
        // Rows are rebuilt on every bind so that a previously bound template's rows never remain.
        preparation.removeAllViews()
        // A field counts as required when its required flag is set, and a material slot counts as
        // required only when it is not optional and needs at least one item; a non-optional slot
        // with minCount 0 therefore lands in the optional list.
        val required = template.editableFields.filter { it.required }.map { it.label } +
            template.materialSlots.filter { !it.optional && it.minCount > 0 }.map { it.label }
        val optional = template.editableFields.filter { !it.required }.map { it.label } +
            template.materialSlots.filter { it.optional || it.minCount == 0 }.map { it.label }
        // The prefix text must match the comparison in preparationRow, which uses it to pick the
        // label color.
        listOf("必填" to required, "选填" to optional).forEach { (prefix, labels) ->
            if (labels.isEmpty()) return@forEach
            preparation.addView(
                preparationRow(prefix, labels.distinct().joinToString("、")),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    // Only the row added second gets a 7dp top gap, because childCount is still 0
                    // while the first row's params are built.
                    if (preparation.childCount > 0) topMargin = dp(7)
                },
            )
        }
        // When there are no required or optional labels, a single hint row is shown, using the
        // template's materialHint or a default text when that hint is blank.
        if (preparation.childCount == 0) {
            preparation.addView(
                NativeMarketingTheme.text(
                    context,
                    template.materialHint.ifBlank { "AI 自动匹配所需素材" },
                    13f,
                    muted = true,
                ),
            )
        }
        content.contentDescription = "${template.title}模板详情"
        player.bind(template)
        primary.contentDescription = "使用${template.title}模板拍同款"
    }

    /**
     * Builds a label and value pair in which the value takes the remaining width and, if it is a
     * TextView, is right-aligned.
     */
    private fun factRow(label: String, value: View): LinearLayout =
        LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.TOP
            addView(
                NativeMarketingTheme.text(context, label, 12f, muted = true),
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginEnd = dp(7)
                },
            )
            (value as? TextView)?.gravity = Gravity.END
            addView(value, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }

    /**
     * Builds a prefix and value row; the prefix is colored differently only when it equals the
     * required prefix string used by bind.
     */
    private fun preparationRow(label: String, value: String): LinearLayout =
        LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(
                NativeMarketingTheme.text(context, label, 12f).apply {
                    appTextColor(this) {
                        if (label == "必填") 0xFFFF9AB8.toInt() else 0xFFA7A7AE.toInt()
                    }
                },
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginEnd = dp(12)
                },
            )
            addView(
                NativeMarketingTheme.text(context, value, 13f),
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
            )
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The 32dp subtracted is the content's horizontal padding, and coerceAtLeast keeps the
        // width positive under very small specs.
        val width = (MeasureSpec.getSize(widthMeasureSpec) - dp(32)).coerceAtLeast(1)
        // Measuring with UNSPECIFIED yields the button's natural single-line width, whatever the
        // parent allows.
        primary.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        // The button column is reserved at least 112dp, even if the button measures narrower.
        val buttonWidth = maxOf(dp(112), primary.measuredWidth)
        // Narrow screens or large font scales stack the preview above the information column.
        val stack = width < dp(300) || resources.configuration.fontScale >= 1.5f
        hero.orientation = if (stack) VERTICAL else HORIZONTAL
        information.setPadding(if (stack) 0 else dp(12), dp(if (stack) 14 else 3), 0, 0)
        // Stacked, the column spans the full width with no weight; side by side, it takes the
        // remaining width as in init.
        information.layoutParams = LayoutParams(
            if (stack) LayoutParams.MATCH_PARENT else 0,
            LayoutParams.WRAP_CONTENT,
            if (stack) 0f else 1f,
        )
        // At density 1 with a 400px spec, width is 368, stacking is off, and with a 112px button
        // maxWidth is 244, so the player is min(231, 244, 270) = 231 wide and 231×16/9 = 410 tall;
        // with a 280px spec the layout stacks and the player is 226×401.
        val playerWidth = if (stack) {
            minOf(width, dp(226))
        } else {
            val maxWidth = width - buttonWidth - dp(12)
            minOf((width * 0.63f).toInt(), minOf(maxWidth, dp(270)))
        }
        val playerHeight = (playerWidth * 16f / 9f).toInt()
        // coerceAtLeast(1) keeps the width positive when the button leaves no room; the params are
        // replaced before super.onMeasure so that this pass measures with them.
        player.layoutParams = LayoutParams(playerWidth.coerceAtLeast(1), playerHeight).apply {
            if (stack) gravity = Gravity.CENTER_HORIZONTAL
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Converts dp to pixels through NativeMarketingTheme; every size in this view goes through
     * this method.
     */
    private fun dp(value: Int): Int = NativeMarketingTheme.dp(context, value)
}
