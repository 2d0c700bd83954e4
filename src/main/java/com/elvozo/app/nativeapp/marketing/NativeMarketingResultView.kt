/*
 * Shows one finished marketing video: a blurred cover backdrop behind a portrait player, with its
 * title and status, save, share and optional export buttons, the source template and the copy it
 * used. The host calls showLoading, which also runs at construction, then either submit with the
 * result and a player view, or showError with a message. All three clear and rebuild the content
 * column. They swap the player's child through setPlayerContent, so the stage and backdrop stay in
 * place. Button presses go back to the host only through the constructor callbacks, each given the
 * result that was last submitted.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.view.ViewCompat

import com.elvozo.app.nativeapp.NativeMarketingActionFlow
import com.elvozo.app.nativeapp.NativeMarketingIcon
import com.elvozo.app.nativeapp.NativeProfessionalMarketingStyle
import com.elvozo.app.theme.AppPalette
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appTextColor

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.min

/**
 * The host does all loading, saving and sharing through these callbacks. loadCover receives a
 * completion callback, which submit ignores. loadTemplatePoster receives the poster path and the
 * image view to fill.
 */
class NativeMarketingResultView(
    context: Context,
    private val onSave: (NativeMarketingResult) -> Unit,
    private val onPublish: (NativeMarketingResult) -> Unit,
    private val onAcquisition: ((NativeMarketingResult) -> Unit)? = null,
    private val onRetryLoad: () -> Unit,
    private val loadTemplatePoster: (String, ImageView) -> Unit,
    private val loadCover: (NativeMarketingResult, ImageView, (Result<Unit>) -> Unit) -> Unit
) : LinearLayout(context) {
    /**
     * A getter rather than a stored value, so every use reads the style's current palette.
     */
    private val colors: AppPalette get() = NativeProfessionalMarketingStyle.colors
    private var result: NativeMarketingResult? = null
    /**
     * The backdrop is a faded, decorative copy of the cover behind the player, so accessibility
     * services skip it.
     */
    private val backdrop = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP; alpha = .42f; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val scrim = View(context).apply {
        // The scrim is dark at both edges and lighter in the middle, so the player stands out
        // against the backdrop.
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xCC050807.toInt(), 0x44050807, 0xCC050807.toInt()))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    /**
     * A View can have only one parent, so an incoming view is first detached from its old parent;
     * otherwise addView would throw. Passing null puts a centred "not playable" message in the
     * frame instead.
     */
    fun setPlayerContent(view: View?) {
        player.removeAllViews()
        view?.let { (it.parent as? ViewGroup)?.removeView(it); player.addView(it, FrameLayout.LayoutParams(-1, -1)) } ?: player.addView(
            NativeMarketingTaskUi.body(context, "成片暂不可播放", true).apply { gravity = Gravity.CENTER; contentDescription = "成片暂不可播放" },
            FrameLayout.LayoutParams(
                -1,
                -1
            )
        )
    }

    /**
     * Declared before the init block, so it already exists when init calls showLoading, which
     * calls setPlayerContent.
     */
    private val player = PortraitFrame(context).apply { setBackgroundColor(0xFF050807.toInt()); contentDescription = "成片播放器" }
    private val content = LinearLayout(context).apply { orientation = VERTICAL }
    private val stage = FrameLayout(context).apply {
        background = NativeMarketingTheme.surface(context, 0xFF141416.toInt(), 0xFF35353A.toInt(), 12); clipToOutline = true
        // The player starts at 246 dp wide; onMeasure replaces that width on every measure pass.
        addView(backdrop, FrameLayout.LayoutParams(-1, -1)); addView(scrim, FrameLayout.LayoutParams(-1, -1)); addView(player, FrameLayout.LayoutParams(dp(246), -2, Gravity.CENTER_HORIZONTAL))
    }
    /**
     * Every new instance shows the loading state until submit or showError is called.
     */
    init { orientation = VERTICAL; setPadding(dp(14), dp(10), dp(14), dp(10)); addView(stage, LayoutParams(-1, -2)); addView(content, LayoutParams(-1, -2)); showLoading() }

    /**
     * playerContent is optional. If it is omitted, the player keeps whatever it shows now, such as
     * the loading spinner.
     */
    fun submit(value: NativeMarketingResult, playerContent: View? = null) {
        result = value
        if (playerContent != null) setPlayerContent(playerContent)
        // A blank coverPath clears the backdrop, so a cover from an earlier result is not left
        // behind.
        value.coverPath.takeUnless(String::isBlank)?.let { loadCover(value, backdrop) {} } ?: backdrop.setImageDrawable(null)
        content.removeAllViews(); content.addView(LinearLayout(context).apply {
            orientation = VERTICAL; setPadding(0, dp(10), 0, dp(8))
            addView(NativeMarketingTaskUi.title(context, value.title.ifBlank { "我的门店故事" }, 18f).apply { includeFontPadding = false })
            addView(NativeMarketingActionFlow(context).apply {
                // A non-blank downloadPath is the only sign of a finished file. It drives this
                // label, the check icon, the enabled state of all three buttons and the warning
                // below.
                addView(NativeMarketingTheme.text(context, if (value.downloadPath.isNotBlank()) "已完成" else "成片可预览", 12f).apply {
                    appTextColor { colors.accent }
                    if (value.downloadPath.isNotBlank()) { setCompoundDrawablesRelativeWithIntrinsicBounds(NativeMarketingIcon("check", colors.accent, dp(13)), null, null, null); compoundDrawablePadding = dp(4) }
                })
                // The meta row is added only when resultMeta returns text, so a result with no
                // template and no timestamp shows just the status label.
                resultMeta(value).takeIf(String::isNotBlank)?.let { addView(NativeMarketingTheme.text(context, it, 12f, true)) }
            }, LayoutParams(-1, -2).apply { topMargin = dp(7) })
        })
        content.addView(NativeMarketingActionFlow(context).apply {
            addView(NativeMarketingTaskUi.button(context, "保存到手机", true, "download") { onSave(value) }.apply {
                appBackground { NativeMarketingTheme.ripple(context, colors.accent, colors.accent, 10) }
                // A disabled button is also dimmed to 55% alpha, and its spoken description
                // explains why it is unavailable.
                val ready = value.downloadPath.isNotBlank(); isEnabled = ready; alpha = if (ready) 1f else .55f
                contentDescription = if (ready) "保存正式成片到手机" else "成片下载文件暂不可用，请重新读取"
            })
            addView(NativeMarketingTaskUi.button(context, "分享视频", false, "share") { onPublish(value) }.apply {
                val ready = value.downloadPath.isNotBlank(); isEnabled = ready; alpha = if (ready) 1f else .55f
                contentDescription = if (ready) "分享视频到已安装的应用" else "成片下载文件暂不可用，请重新读取"
            })
        }); onAcquisition?.let { content.addView(NativeMarketingTaskUi.button(context, "导出我的获客内容包", false, "share") { it(value) }.apply { isEnabled = value.downloadPath.isNotBlank() }, LayoutParams(-2, -2)) }
        content.addView(NativeMarketingTaskUi.body(context, "分享会打开系统应用，不会直接发布到平台。", true).apply { setPadding(0, dp(6), 0, 0); textSize = 11f })
        if (value.downloadPath.isBlank()) content.addView(NativeMarketingTaskUi.body(context, "成片下载文件暂不可用，请重新读取。", true).apply { setPadding(0, dp(6), 0, 0); textSize = 11f })
        // The template card and the copy section are added only when their data is present, and
        // they always come after the buttons.
        value.sourceTemplate?.let { content.addView(templateContext(it), LayoutParams(-1, -2).apply { topMargin = dp(10) }) }
        if (value.adoptedCopy.isNotBlank()) content.addView(copyDisclosure(value.adoptedCopy), LayoutParams(-1, -2).apply { topMargin = dp(4) })
    }

    fun showLoading() {
        content.removeAllViews()
        // The spinner goes into the player frame, which keeps the frame's 9:16 size while loading.
        setPlayerContent(ProgressBar(context).apply { contentDescription = "正在读取成片" })
        content.addView(NativeMarketingTaskUi.body(context, "正在读取成片", true).apply { gravity = Gravity.CENTER; setPadding(0, dp(18), 0, 0); accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE })
    }

    /**
     * Clears the stored result and shows the placeholder player. The retry button only calls
     * onRetryLoad, so the host decides when to show loading again.
     */
    fun showError(message: String) {
        result = null
        setPlayerContent(null)
        content.removeAllViews()
        content.addView(LinearLayout(context).apply {
            orientation = VERTICAL; gravity = Gravity.CENTER; minimumHeight = dp(180)
            addView(NativeMarketingTaskUi.title(context, "成片暂时无法读取", 18f).apply { gravity = Gravity.CENTER })
            addView(NativeMarketingTaskUi.body(context, message, true).apply { gravity = Gravity.CENTER; setPadding(0, dp(8), 0, dp(16)) })
            addView(NativeMarketingTaskUi.button(context, "重新读取", true) { onRetryLoad() }, LayoutParams(-2, -2))
        })
    }

    private class PortraitFrame(context: Context) : FrameLayout(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Whatever height is offered, the frame forces its height to 16/9 of its width. For
            // example, 246 px wide becomes 437 px tall.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((MeasureSpec.getSize(widthMeasureSpec) * 16f / 9f).toInt(), MeasureSpec.EXACTLY))
        }
    }

    private fun templateContext(template: NativeMarketingTemplateContext): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(10), dp(12), dp(10))
        background = NativeMarketingTaskUi.surface(context, colors.panel, colors.border, 12)
        addView(ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP; background = NativeMarketingTaskUi.surface(context, colors.field, colors.border, 5)
            // A generic image icon is shown first. The poster is requested only for a non-blank
            // path, and the loader then fills this same view.
            clipToOutline = true; contentDescription = "来源模板封面：${template.title}"; setImageDrawable(NativeMarketingIcon("image", colors.muted, dp(20))); template.posterPath.takeIf(String::isNotBlank)?.let { loadTemplatePoster(it, this) }
        }, LayoutParams(dp(36), dp(52)).apply { marginEnd = dp(11) })
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(NativeMarketingTheme.text(context, "来源模板", 12f, true))
            addView(NativeMarketingTheme.title(context, template.title, 14f), LayoutParams(-1, -2).apply { topMargin = dp(5) })
        }, LayoutParams(0, -2, 1f))
        // Set on the whole row, so a screen reader hears the title and duration together.
        contentDescription = "来源模板：${template.title}，${template.durationSeconds}秒"
    }

    private fun copyDisclosure(copy: String): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        val body = NativeMarketingTaskUi.body(context, copy, false).apply { visibility = View.GONE; setPadding(dp(14), 0, dp(14), dp(14)) }
        // The click handler passed here is empty because setOnClickListener below replaces it with
        // the expand and collapse toggle.
        val toggle = NativeMarketingTaskUi.button(context, "本次采用的文案", false, "tasks") { }.also { button ->
            button.setOnClickListener {
                // The current visibility of the body decides which way the toggle goes. The label,
                // spoken description and state description all change together.
                val visible = body.visibility == View.VISIBLE; body.visibility = if (visible) View.GONE else View.VISIBLE
                button.text = if (visible) "本次采用的文案" else "收起本次采用的文案"; button.contentDescription = button.text
                ViewCompat.setStateDescription(button, if (visible) "已收起" else "已展开")
            }
            button.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            button.setPadding(0, dp(8), dp(12), dp(8))
            button.appBackground { NativeMarketingTheme.ripple(context, colors.page, colors.page, 8) }
            // The body starts hidden (GONE), so the initial state description must say collapsed
            // to match.
            ViewCompat.setStateDescription(button, "已收起")
        }
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL; addView(toggle, LayoutParams(0, -2, 1f))
            // If the clipboard service is unavailable, the safe call skips setting the clip.
            addView(NativeMarketingTaskUi.button(context, "复制文案", false, null) {
                val manager = context.getSystemService(ClipboardManager::class.java)
                manager?.setPrimaryClip(ClipData.newPlainText("本次采用的文案", copy))
                Toast.makeText(context, "文案已复制", Toast.LENGTH_SHORT).show()
            }.apply { contentDescription = "复制本次采用的文案" }, LayoutParams(-2, -2))
        }, LayoutParams(-1, -2)); addView(body, LayoutParams(-1, -2))
    }

    private fun resultMeta(value: NativeMarketingResult): String {
        // A zero or negative duration is dropped rather than shown as "0秒".
        val duration = value.sourceTemplate?.durationSeconds?.takeIf { it > 0 }?.let { "${it}秒" }.orEmpty()
        // The 9:16 tag appears only when a source template exists, even though the player is
        // always portrait.
        val shape = if (value.sourceTemplate != null) "9:16" else ""
        // Shows the timestamp in local time; falls back to the raw text when it can't be parsed.
        val time = value.meta.takeIf(String::isNotBlank)?.let { raw ->
            runCatching {
                DateTimeFormatter.ofPattern("MM月dd日 HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(raw))
            }.getOrDefault(raw)
        }.orEmpty()
        // Blank parts are removed and duplicates collapsed before joining. A 15-second template
        // result with a parseable timestamp gives "15秒 · 9:16 · <local time>". Text that cannot be
        // parsed as an instant is shown unchanged.
        return listOf(duration, shape, time).filter(String::isNotBlank).distinct().joinToString(" · ")
    }

    // Sizes the 9:16 player to fit both the available width and the screen height.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width left for the stage once this view's own horizontal padding is removed.
        val available = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // The height cap uses 52% of the screen height, shrunk further when fontScale × 0.9
        // exceeds 1, then converted to a 9:16 width. For example, with a dp factor of 2, a screen
        // 800 dp tall and font scale 1: 1600 × 0.52 = 832, and 832 × 9/16 = 468.
        val heightWidth = (dp(resources.configuration.screenHeightDp) * .52f / max(1f, resources.configuration.fontScale * .9f)).toInt() * 9f / 16f
        // Takes the smallest of 82% of the available width, the height-based width and 300 dp, and
        // never less than 1 px. With 1024 px available: min(839, 468, 600) = 468.
        val width = min((available.coerceAtLeast(1) * .82f).toInt(), min(heightWidth.toInt(), dp(300))).coerceAtLeast(1)
        // The sizes are set before calling super, so this same measure pass uses them. The stage
        // height then equals the player's 16:9 height, for example 832 px.
        player.layoutParams.width = width
        (stage.layoutParams as? LayoutParams)?.height = (width * 16f / 9f).toInt()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
    /**
     * Every size in this class goes through this helper, so all spacing follows
     * NativeMarketingTaskUi's dp conversion.
     */
    private fun dp(value: Int) = NativeMarketingTaskUi.dp(context, value)
}
