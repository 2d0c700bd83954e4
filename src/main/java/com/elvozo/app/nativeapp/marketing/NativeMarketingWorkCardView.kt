/*
 * Builds one horizontal card for a finished marketing work, with a fixed-size media surface on the
 * left and a vertical info column on the right. The media surface is bound with the work's task id
 * and title, and its cover, video, fullscreen and interaction callbacks are turned into calls on
 * the card's own callbacks with this work filled in. When the user touches the media, the surface
 * reports this card through onActivate, so the owner can track which card is playing and stop it
 * later through releasePlayback. Tapping anywhere in the info column opens the work's detail.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elvozo.app.nativeapp.NativeMarketingIcon
import com.elvozo.app.nativeapp.NativeProfessionalMarketingStyle
import com.elvozo.app.theme.AppPalette
import java.io.File

/**
 * coverLoader reports through its Result completion, and requestVideo calls either its File
 * callback with a ready video or its String callback with a failure message.
 */
internal class NativeMarketingWorkCardView(
    context: Context,
    private val work: NativeMarketingResult,
    meta: String,
    private val coverLoader: (NativeMarketingResult, ImageView, (Result<Unit>) -> Unit) -> Unit,
    private val requestVideo: (NativeMarketingResult, (File) -> Unit, (String) -> Unit) -> Unit,
    private val onActivate: (NativeMarketingWorkCardView) -> Unit,
    private val onOpenDetail: (NativeMarketingResult) -> Unit,
    private val onOpenFullscreen: (NativeMarketingResult) -> Unit,
) : LinearLayout(context) {
    private val colors: AppPalette = NativeProfessionalMarketingStyle.colors
    private val media = NativeMarketingMedia3Surface(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.TOP
        setPadding(dp(8), dp(8), dp(8), dp(8))
        background = NativeMarketingTaskUi.surface(context)

        // The 104×185 dp portrait frame sets the card's height, and the info column reuses
        // videoHeight so both halves line up.
        val videoWidth = dp(104)
        val videoHeight = dp(185)
        media.contentDescription = "作品小窗：${work.title}"
        // Each closure captures work, so the media surface never needs the result type, and taskId
        // serves as the binding identity.
        media.bind(
            identity = work.taskId,
            title = work.title,
            fallbackLabel = "视频作品",
            posterDescription = "作品封面：${work.title}",
            playerDescription = "作品视频小窗：${work.title}",
            playDescription = "播放作品小窗：${work.title}",
            fullscreenDescription = "全屏播放作品：${work.title}",
            posterLoader = { image, completion -> coverLoader(work, image, completion) },
            requestVideo = { ready, failed -> requestVideo(work, ready, failed) },
            openFullscreen = { onOpenFullscreen(work) },
            onActivate = { onActivate(this@NativeMarketingWorkCardView) },
        )
        addView(media, LayoutParams(videoWidth, videoHeight))

        val info = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(12), dp(3), dp(2), dp(3))
        }
        val videoTitle = NativeMarketingTaskUi.title(context, work.title, 15f).apply {
            maxLines = 2
            includeFontPadding = false
        }
        info.addView(videoTitle)
        val videoMeta = NativeMarketingTaskUi.body(context, meta, true).apply {
            textSize = 12f
            maxLines = 2
            includeFontPadding = false
            setPadding(0, dp(7), 0, 0)
        }
        info.addView(videoMeta)
        // The adopted copy gets its own row of up to 4 lines only when it has non-whitespace text.
        if (work.adoptedCopy.isNotBlank()) {
            info.addView(
                NativeMarketingTaskUi.body(context, work.adoptedCopy, true).apply {
                    textSize = 12f
                    maxLines = 4
                    setPadding(0, dp(10), 0, 0)
                },
            )
        }
        // This zero-height spacer has weight 1 and takes the column's leftover height, which pins
        // the detail action to the bottom of the fixed-height column.
        info.addView(
            View(context),
            LayoutParams(1, 0, 1f),
        )
        val workAction = TextView(context).apply {
            text = "查看详情"
            textSize = 12f
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(colors.accent)
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                NativeMarketingIcon("next", colors.accent, dp(14)),
                null,
            )
            compoundDrawablePadding = dp(4)
        }
        info.addView(
            workAction,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                dp(36),
            ),
        )
        // The whole column is pressable, so the "查看详情" label is not a separate target and a tap
        // anywhere in it opens the detail.
        NativeMarketingTaskUi.makePressable(info, "打开作品 ${work.title}") {
            onOpenDetail(work)
        }
        // Width 0 with weight 1 gives the column whatever width remains after the 104 dp media and
        // the 2 dp margin.
        addView(
            info,
            LayoutParams(0, videoHeight, 1f).apply { leftMargin = dp(2) },
        )
    }

    /**
     * The works list calls this when another card becomes active or when the list is rebuilt.
     */
    fun releasePlayback() = media.releasePlayback()

    private fun dp(value: Int): Int = NativeMarketingTaskUi.dp(context, value)
}
