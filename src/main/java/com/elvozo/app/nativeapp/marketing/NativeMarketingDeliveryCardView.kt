/*
 * Renders one delivery status card for a marketing order. The card's kind is chosen by
 * deliveryCard in the delivery file, and it drives the accent, the accessibility text, the title,
 * subtitle and status chip, and which action buttons appear. Everything is built once in init from
 * the constructor arguments, and nothing here rebuilds the views afterwards. The callbacks are
 * only wired to buttons, so the caller owns whatever a tap does.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.elvozo.app.nativeapp.NativeMarketingActionFlow
import com.elvozo.app.nativeapp.NativeProfessionalMarketingStyle
import com.elvozo.app.theme.AppPalette
import com.elvozo.app.theme.appTextColor
import java.util.Locale

/**
 * Only the callbacks whose buttons exist for this kind can ever fire. For example, onNext is
 * reachable only from DELIVERED_KEPT, and onPay only from PAYMENT.
 */
internal class NativeMarketingDeliveryCardView(
    context: Context,
    private val delivery: NativeMarketingDelivery,
    private val kind: NativeMarketingDeliveryCard,
    private val undoAvailable: Boolean,
    private val onViewResult: () -> Unit,
    private val onPay: () -> Unit,
    private val onNext: () -> Unit,
    private val onUndo: () -> Unit,
    private val onReuse: () -> Unit,
    private val onAck: () -> Unit,
    private val onOpenTasks: () -> Unit,
    private val onEdit: () -> Unit,
) : LinearLayout(context) {
    /**
     * This is a getter, so the palette is read from the shared style on every access rather than
     * captured once.
     */
    private val colors: AppPalette get() = NativeProfessionalMarketingStyle.colors

    init {
        orientation = VERTICAL
        setPadding(dp(14), dp(12), dp(14), dp(12))
        // The same accent both outlines the panel and tints the progress bar further down, so the
        // card and its bar always match.
        val accent = when (kind) {
            NativeMarketingDeliveryCard.RUNNING, NativeMarketingDeliveryCard.PAYMENT -> 0xFFFFD180.toInt()
            NativeMarketingDeliveryCard.DELIVERED_CLEARED, NativeMarketingDeliveryCard.DELIVERED_KEPT -> colors.accent
            NativeMarketingDeliveryCard.ATTENTION -> 0xFFFFB4AB.toInt()
            NativeMarketingDeliveryCard.NONE -> colors.border
        }
        background = NativeMarketingTaskUi.surface(context, colors.panel, accent, 12)
        contentDescription = when (kind) {
            NativeMarketingDeliveryCard.PAYMENT -> "交付提示：等待付款"
            NativeMarketingDeliveryCard.RUNNING -> "交付提示：正在制作"
            NativeMarketingDeliveryCard.DELIVERED_CLEARED -> "交付提示：已交付，可撤销"
            NativeMarketingDeliveryCard.DELIVERED_KEPT -> "交付提示：已交付，当前编辑保留"
            NativeMarketingDeliveryCard.ATTENTION -> "交付提示：需要处理"
            NativeMarketingDeliveryCard.NONE -> "交付提示"
        }
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(NativeMarketingTaskUi.title(context, titleText(), 15f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(NativeMarketingTaskUi.status(context, statusText(), statusState()), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        // NONE yields an empty subtitle, so no body row is added for it.
        if (subText().isNotBlank()) {
            addView(NativeMarketingTaskUi.body(context, subText(), true).apply {
                textSize = 12f
                setPadding(0, dp(5), 0, 0)
            })
        }
        // The progress bar exists only while RUNNING. Progress is clamped to 0..100, so 130 shows
        // as 100 and -5 as 0, and the title uses the same clamp.
        if (kind == NativeMarketingDeliveryCard.RUNNING) {
            addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                progress = delivery.progress.coerceIn(0, 100)
                contentDescription = "制作进度${progress}%"
                progressTintList = android.content.res.ColorStateList.valueOf(accent)
                progressBackgroundTintList = android.content.res.ColorStateList.valueOf(colors.field)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(6)).apply { topMargin = dp(9) })
        }
        // The action row is added even for NONE, where it stays empty but keeps its top padding.
        addView(NativeMarketingActionFlow(context).apply {
            setPadding(0, dp(10), 0, 0)
            when (kind) {
                NativeMarketingDeliveryCard.PAYMENT -> {
                    addView(action("去付款", onPay, primary = true))
                    addView(action("查看任务", onOpenTasks))
                }
                NativeMarketingDeliveryCard.RUNNING -> addView(action("查看任务", onOpenTasks))
                NativeMarketingDeliveryCard.DELIVERED_CLEARED -> {
                    addView(action("查看成片", onViewResult, primary = true))
                    addView(action("沿用此稿", onReuse))
                    // Undo is offered only for the cleared state and only when undoAvailable is
                    // true. DELIVERED_KEPT never shows it.
                    if (undoAvailable) addView(action("撤销", onUndo))
                    addView(action("关闭", onAck))
                }
                NativeMarketingDeliveryCard.DELIVERED_KEPT -> {
                    addView(action("查看成片", onViewResult, primary = true))
                    addView(action("开始下一单", onNext))
                    addView(action("沿用此稿", onReuse))
                    addView(action("关闭", onAck))
                }
                NativeMarketingDeliveryCard.ATTENTION -> {
                    addView(action("查看任务", onOpenTasks))
                    addView(action("修改后重试", onEdit, primary = true))
                    addView(action("关闭", onAck))
                }
                NativeMarketingDeliveryCard.NONE -> Unit
            }
        })
    }

    private fun titleText() = when (kind) {
        NativeMarketingDeliveryCard.PAYMENT -> "等待付款"
        NativeMarketingDeliveryCard.RUNNING -> "正在制作 · ${delivery.progress.coerceIn(0, 100)}%"
        // The duration is shown only when positive, formatted to one decimal with the Chinese
        // locale. For example, 12.34 becomes "12.3", and 0 omits the suffix.
        NativeMarketingDeliveryCard.DELIVERED_CLEARED ->
            "已交付" + if (delivery.durationSeconds > 0) " · ${String.format(Locale.CHINA, "%.1f", delivery.durationSeconds)} 秒" else ""
        NativeMarketingDeliveryCard.DELIVERED_KEPT -> "已交付 · 当前编辑保留"
        NativeMarketingDeliveryCard.ATTENTION -> "需要处理"
        NativeMarketingDeliveryCard.NONE -> delivery.title.ifBlank { "制作状态" }
    }

    private fun subText() = when (kind) {
        NativeMarketingDeliveryCard.PAYMENT -> "完成付款后开始制作"
        // The task count appears only when more than one task is running. With runningCount 3 the
        // count is prefixed; with 1 only the short hint remains.
        NativeMarketingDeliveryCard.RUNNING -> if (delivery.runningCount > 1) "${delivery.runningCount} 条任务在制作 · 可先准备下一单" else "可先准备下一单"
        NativeMarketingDeliveryCard.DELIVERED_CLEARED -> "已归档到作品"
        NativeMarketingDeliveryCard.DELIVERED_KEPT -> "当前编辑将作为下一单"
        // A blank error falls back to a default message, and either text is cut to at most 42
        // characters.
        NativeMarketingDeliveryCard.ATTENTION -> delivery.error.ifBlank { "任务需要处理" }.take(42)
        NativeMarketingDeliveryCard.NONE -> ""
    }

    private fun statusText() = when (kind) {
        NativeMarketingDeliveryCard.PAYMENT -> "待付款"
        NativeMarketingDeliveryCard.RUNNING -> "制作中"
        NativeMarketingDeliveryCard.DELIVERED_CLEARED -> "已归档"
        NativeMarketingDeliveryCard.DELIVERED_KEPT -> "待下一单"
        NativeMarketingDeliveryCard.ATTENTION -> "待处理"
        NativeMarketingDeliveryCard.NONE -> ""
    }

    /**
     * These state keys go to the shared status chip alongside statusText. Both delivered kinds
     * share "done".
     */
    private fun statusState() = when (kind) {
        NativeMarketingDeliveryCard.PAYMENT -> "waiting"
        NativeMarketingDeliveryCard.RUNNING -> "running"
        NativeMarketingDeliveryCard.DELIVERED_CLEARED, NativeMarketingDeliveryCard.DELIVERED_KEPT -> "done"
        NativeMarketingDeliveryCard.ATTENTION -> "attention"
        NativeMarketingDeliveryCard.NONE -> ""
    }

    /**
     * Builds a compact button. Both minWidth and minimumWidth, and both minHeight and
     * minimumHeight, are set because TextView and View keep separate minimums, and the larger of
     * each pair wins. Clearing stateListAnimator removes the default press elevation. The ripple
     * has no mask, so it follows the rounded surface beneath it. Primary buttons fill with the
     * primary colour and use onPrimary text.
     */
    private fun action(label: String, callback: () -> Unit, primary: Boolean = false) =
        Button(context).apply {
            text = label
            contentDescription = label
            textSize = 13f
            isAllCaps = false
            minWidth = 0
            minimumWidth = 0
            minHeight = dp(36)
            minimumHeight = dp(36)
            stateListAnimator = null
            gravity = Gravity.CENTER
            setPadding(dp(12), 0, dp(12), 0)
            typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
            appTextColor { if (primary) colors.onPrimary else colors.text }
            background = RippleDrawable(android.content.res.ColorStateList.valueOf(colors.wash),
                NativeMarketingTaskUi.surface(context, if (primary) colors.primary else colors.field, if (primary) colors.primary else colors.border, 8), null)
            setOnClickListener { callback() }
        }

    /**
     * Converts dp to pixels through the shared task UI helper so spacing matches other marketing
     * cards.
     */
    private fun dp(value: Int) = NativeMarketingTaskUi.dp(context, value)
}
