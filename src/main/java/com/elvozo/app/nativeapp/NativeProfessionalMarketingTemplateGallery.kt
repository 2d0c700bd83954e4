/*
 * Shows a full-screen dialog for browsing template JSON objects by category, previewing a
 * template's video and choosing one. show builds the header and filter strip once, and render
 * rebuilds the filter buttons and a two-column card grid whenever the category changes. Each card
 * starts its own poster load in a main-thread scope, throttled by a semaphore. Dismissing the
 * dialog cancels that scope, which ends every pending load. Choosing a card passes its JSON to
 * select and then closes the dialog.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView

import com.elvozo.app.theme.AppPalette
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appTextColor

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import org.json.JSONObject

/**
 * selected is compared with each template's "id" string to pick the highlighted border and the
 * label on the use button.
 */
internal class NativeProfessionalMarketingTemplateGallery(
    private val activity: Activity,
    private val templates: List<JSONObject>,
    private val selected: String?,
    private val loadPoster: suspend (String) -> Bitmap?,
    private val preview: (String) -> Unit,
    private val select: (JSONObject) -> Unit
) {
    /**
     * SupervisorJob keeps one failed poster load from cancelling the others, and the Main
     * dispatcher lets loaded bitmaps be applied to views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Limits how many posters are loaded at the same time.
    private val requests = Semaphore(3)
    private val dialog = Dialog(activity)
    private val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val cards = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val filters = NativeMarketingActionFlow(activity)
    /**
     * The getter reads the shared style on every access instead of keeping a copy.
     */
    private val colors: AppPalette get() = NativeProfessionalMarketingStyle.colors
    /**
     * Current filter, which starts at the first label render lists, the one that matches every
     * template.
     */
    private var category = "全部"

    fun show() {
        content.setPadding(dp(16), dp(12), dp(16), dp(12))
        content.appBackgroundColor { colors.page }
        content.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label("官方模板", 20f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(button("关闭") { dialog.dismiss() })
        })
        content.addView(label("选择场景，预览后使用", 13f, true).apply { setPadding(0, dp(8), 0, dp(8)) })
        content.addView(filters, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        content.addView(ScrollView(activity).apply { isFillViewport = false; addView(cards) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        dialog.setContentView(content)
        // Cancelling here stops the poster coroutines once the dialog is gone, whether it was
        // closed by the button, by a selection or by the system.
        dialog.setOnDismissListener { scope.cancel() }
        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Runs last so the filters and cards fill views that are already part of the shown dialog.
        render()
    }

    private fun render() {
        filters.removeAllViews()
        cards.removeAllViews()
        // Keeps first-seen order, maps blank categories to the fallback label and drops repeats;
        // for example, categories A, blank, A, B give all, A, fallback, B.
        val categories = listOf("全部") + templates.map {
            it.optString("category").ifBlank { "其他" }
        }.distinct()
        // The current category's button is drawn with the accent, and a tap stores the new value
        // and rebuilds everything, which restarts the poster loads.
        categories.forEach { item ->
            filters.addView(button(item, category == item) { category = item; render() })
        }
        // Filtered templates are split into pairs, one row each, so five templates give rows of 2,
        // 2 and 1.
        templates.filter {
            category == "全部" || it.optString("category").ifBlank { "其他" } == category
        }.chunked(2).forEach { rowItems ->
            cards.addView(LinearLayout(activity).apply {
                rowItems.forEach { item ->
                    addView(card(item), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        setMargins(dp(3), dp(8), dp(3), 0)
                    })
                }
                // A weighted spacer keeps a lone last card at half width instead of stretching it
                // across the row.
                if (rowItems.size == 1) {
                    addView(Space(activity), LinearLayout.LayoutParams(0, 1, 1f))
                }
            })
        }
    }

    private fun card(item: JSONObject): LinearLayout {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Clips the poster to the rounded outline of the background shape.
            clipToOutline = true
            appBackground {
                shape(colors.panel, if (item.optString("id") == selected) colors.accent else colors.border)
            }
        }
        val image = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = "${item.optString("name")}模板预览"
        }
        val status = label("正在加载预览…", 13f, true).apply { gravity = Gravity.CENTER }
        root.addView(FrameLayout(activity).apply {
            addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(status, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(206)))
        // The title is used only when the "name" key is absent.
        root.addView(label(item.optString("name", item.optString("title")), 15f).apply {
            setPadding(dp(8), dp(10), dp(8), dp(4))
        })
        // Blank parts are dropped, so a template with only a category shows just that category
        // with no separator.
        root.addView(label(
            listOf(item.optString("lottery"), item.optString("category")).filter(String::isNotBlank).joinToString(" · "),
            12f,
            true
        ).apply { setPadding(dp(8), 0, dp(8), dp(4)) })
        root.addView(NativeMarketingActionFlow(activity).apply {
            setPadding(dp(5), dp(4), dp(5), dp(8))
            val video = item.optJSONObject("preview")?.optString("video").orEmpty()
            // The preview button stays disabled when the template has no video URL.
            addView(button("预览") { preview(video) }.apply { isEnabled = video.isNotBlank() })
            addView(button(if (item.optString("id") == selected) "已选择" else "使用", true) {
                select(item)
                dialog.dismiss()
            })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // With no poster URL the card shows its placeholder text and starts no load.
        val posterUrl = item.optJSONObject("preview")?.optString("poster").orEmpty()
        if (posterUrl.isBlank()) {
            status.text = "暂无预览"
            return root
        }
        scope.launch {
            try {
                val bitmap = requests.withPermit { loadPoster(posterUrl) }
                // A card removed by a later render is no longer attached, so its result is not
                // applied to it.
                if (root.isAttachedToWindow) {
                    image.setImageBitmap(bitmap)
                    if (bitmap != null) status.visibility = View.GONE else status.text = "预览暂不可用"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status.text = "预览暂不可用"
            }
        }
        return root
    }

    private fun label(value: String, size: Float, muted: Boolean = false) =
        TextView(activity).apply {
            text = value
            textSize = size
            appTextColor { if (muted) colors.muted else colors.text }
            // Muted labels keep the default typeface, and normal labels use the medium-weight
            // sans-serif.
            if (!muted) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }

    private fun button(value: String, accent: Boolean = false, action: () -> Unit) =
        Button(activity).apply {
            text = value
            textSize = 14f
            isAllCaps = false
            // TextView's minWidth and View's minimumWidth are separate limits, so both are cleared
            // to let short labels shrink; the 48dp height is kept.
            minWidth = 0
            minimumWidth = 0
            minHeight = dp(48)
            minimumHeight = dp(48)
            setPadding(dp(10), dp(6), dp(10), dp(6))
            appTextColor { if (accent) colors.accent else colors.text }
            appBackground { shape(colors.field, if (accent) colors.accent else colors.border) }
            setOnClickListener { action() }
        }

    /**
     * Gives fields and cards a 1dp border and 12dp rounded corners.
     */
    private fun shape(fill: Int, stroke: Int) = GradientDrawable().apply {
        setColor(fill)
        setStroke(dp(1), stroke)
        cornerRadius = dp(12).toFloat()
    }

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(3) is 8.25 and becomes 8.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
}
