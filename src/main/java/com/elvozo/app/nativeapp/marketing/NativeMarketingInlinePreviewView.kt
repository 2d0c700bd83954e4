/*
 * The template detail's inline sample player: a Media3 surface bound to the template's poster and
 * sample video, whose fullscreen button opens the full player.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.File

/**
 * Each loader and the player callback are closed over the template that bind receives, so the
 * surface only sees view- and callback-level arguments.
 */
internal class NativeMarketingInlinePreviewView(
    context: Context,
    private val posterLoader: (NativeMarketingTemplate, ImageView, (Result<Unit>) -> Unit) -> Unit,
    private val previewLoader: (NativeMarketingTemplate, (File) -> Unit, (String) -> Unit) -> Unit,
    private val onOpenPlayer: (NativeMarketingTemplate) -> Unit,
) : FrameLayout(context) {
    /**
     * A single surface is added once at construction and is bound again on every bind call rather
     * than replaced.
     */
    private val surface = NativeMarketingMedia3Surface(context)

    init {
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun bind(template: NativeMarketingTemplate) {
        // The identity joins id and version, so template 7 at version 2 gives "7@2", and a new
        // version of the same template yields a different identity.
        surface.bind(
            identity = "${template.id}@${template.version}",
            title = template.title,
            fallbackLabel = "模板样片",
            posterDescription = "${template.title}模板封面",
            playerDescription = "${template.title}模板样片",
            playDescription = "播放${template.title}样片",
            fullscreenDescription = "全屏观看${template.title}样片",
            posterLoader = { image, done -> posterLoader(template, image, done) },
            requestVideo = { onReady, onError -> previewLoader(template, onReady, onError) },
            openFullscreen = { onOpenPlayer(template) },
        )
    }
}
