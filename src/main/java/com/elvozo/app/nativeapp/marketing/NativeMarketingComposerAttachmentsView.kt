/*
 * Builds a horizontal attachment tray from caller-supplied state and reports taps through the
 * constructor callbacks. Each call to render discards and rebuilds every tile. Material tiles come
 * first, each numbered separately by kind, followed by an optional role tile and a voice tile, all
 * inside a horizontal scroller. An add tile follows; it is a compact square when tiles exist and a
 * wide prompt otherwise. With nothing attached, the scroller is hidden and a two-line hint fills
 * the remaining width. Every tile captures the enabled flag from the render that built it, so
 * render must be called again for a change in enabled state to take effect.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elvozo.app.nativeapp.NativeMarketingIcon

/**
 * A compact attachment tray for the native composer: material tiles, an optional
 * role tile and voice tile, plus an add tile. State is applied through [render].
 */
class NativeMarketingComposerAttachmentsView(
    context: Context,
    private val onAdd: () -> Unit,
    private val onRemove: (assetId: String) -> Unit,
    private val onOpenVoice: () -> Unit,
    private val onRemoveVoice: () -> Unit,
    private val onOpenRole: () -> Unit,
    private val onRemoveRole: () -> Unit,
    private val bindThumbnail: (ImageView, String) -> Unit,
) : LinearLayout(context) {

    /**
     * Supplies the dp conversion, palette and surface drawables that every tile builder below
     * uses.
     */
    private val ui = NativeMarketingCreateUi(context)

    /**
     * Holds the tiles. It is cleared and refilled on every render, so it keeps nothing between
     * calls.
     */
    private val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * With fillViewport on, row is stretched to at least the viewport width when its tiles are
     * narrower than the scroller.
     */
    private val scroller = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
        clipToPadding = false
        addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * A fixed slot after the scroller. render resizes it and swaps in a fresh add tile as its only
     * child.
     */
    private val addHost = FrameLayout(context)

    private val emptyHint = TextView(context).apply {
        text = "添加后 AI 会参考素材\n自动编排画面"
        textSize = 11f
        setTextColor(ui.colors.muted)
        maxLines = 2
        gravity = Gravity.CENTER_VERTICAL
        includeFontPadding = false
        setLineSpacing(0f, 1.25f)
        setPadding(ui.dp(10), 0, 0, 0)
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            NativeMarketingIcon("layers", ui.colors.muted, ui.dp(18)), null, null, null,
        )
        compoundDrawablePadding = ui.dp(8)
    }

    /**
     * Child order is scroller, add slot, hint. The scroller and the hint both take zero width with
     * weight 1. render keeps exactly one of them visible, and GONE takes no space, so the visible
     * one fills whatever width the add slot leaves. Before the first render, both are visible and
     * split that width.
     */
    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(scroller, LayoutParams(0, ui.dp(68), 1f))
        addView(addHost, LayoutParams(ui.dp(184), ui.dp(68)))
        addView(emptyHint, LayoutParams(0, ui.dp(68), 1f))
    }

    /**
     * Rebuilds the whole tray from the given state. Tiles are recreated rather than diffed, so
     * thumbnails are bound again on every call.
     */
    fun render(
        assets: List<NativeMarketingAsset>,
        voiceLabel: String,
        role: NativeMarketingProfile?,
        enabled: Boolean,
    ) {
        row.removeAllViews()
        // The counters number images and videos independently. For example, kinds image, video,
        // image give labels 图1, 视频1, 图2.
        var imageNumber = 0
        var videoNumber = 0
        assets.forEach { asset ->
            val label = if (asset.kind == "video") {
                videoNumber += 1
                "视频$videoNumber"
            } else {
                imageNumber += 1
                "图$imageNumber"
            }
            row.addView(materialTile(asset, label, enabled), tileParams())
        }
        // The role tile always sits after all materials, and the voice tile comes last. Both are
        // 60dp squares without the 2dp trailing margin that material tiles get.
        role?.let { row.addView(roleTile(it, enabled), LayoutParams(ui.dp(60), ui.dp(60))) }
        if (voiceLabel.isNotBlank()) {
            row.addView(voiceTile(voiceLabel, enabled), LayoutParams(ui.dp(60), ui.dp(60)))
        }
        // Any one of assets, a non-blank voice label or a role switches the tray from the empty
        // layout to the compact layout.
        val hasTiles = assets.isNotEmpty() || voiceLabel.isNotBlank() || role != null
        // Widths are in dp. The add tile is 64dp tall inside the 68dp slot and is vertically
        // centred.
        val addWidth = if (hasTiles) 64 else 184
        scroller.visibility = if (hasTiles) View.VISIBLE else View.GONE
        emptyHint.visibility = if (hasTiles) View.GONE else View.VISIBLE
        // The params are replaced rather than mutated because the width changes between the empty
        // and non-empty layouts.
        addHost.layoutParams = LayoutParams(ui.dp(addWidth), ui.dp(68))
        addHost.removeAllViews()
        addHost.addView(addTile(enabled, hasTiles), FrameLayout.LayoutParams(ui.dp(addWidth), ui.dp(64), Gravity.START or Gravity.CENTER_VERTICAL))
        // The scroll is posted so that it runs after the rebuilt row has been laid out, returning
        // the view to the first tile.
        post { scroller.scrollTo(0, 0) }
        // Dims the whole tray when disabled. Tiles also refuse clicks through their captured
        // editable flag.
        alpha = if (enabled) 1f else 0.62f
    }

    /**
     * Returns new params on each call, because a params object cannot be shared between views.
     */
    private fun tileParams() = LayoutParams(ui.dp(60), ui.dp(60)).apply {
        marginEnd = ui.dp(2)
    }

    /**
     * Stacking order matters here. The placeholder icon is added first and the full-size thumbnail
     * over it, so a loaded thumbnail hides the icon. The label badge and the remove button stay on
     * top.
     */
    private fun materialTile(asset: NativeMarketingAsset, label: String, editable: Boolean): View {
        val tile = tileFrame().apply {
            // The spoken description falls back to the raw enum name of the status when
            // statusLabel is blank.
            contentDescription = "$label，${asset.name}，${asset.statusLabel.ifBlank { asset.status.name }}"
            isEnabled = editable
        }
        val placeholder = ImageView(context).apply {
            setImageDrawable(NativeMarketingIcon(if (asset.kind == "video") "video" else "image", ui.colors.muted, ui.dp(24)))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        tile.addView(placeholder, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        val thumbnail = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        tile.addView(thumbnail, FrameLayout.LayoutParams(-1, -1))
        // With a blank previewPath, the thumbnail stays empty and only the placeholder icon shows.
        if (asset.previewPath.isNotBlank()) bindThumbnail(thumbnail, asset.previewPath)
        // Only these four statuses add a suffix to the badge. Any other status shows the bare
        // label, for example "图1" rather than "图1 · 处理中".
        val statusText = when (asset.status) {
            NativeMarketingAssetStatus.QUEUED, NativeMarketingAssetStatus.ANALYZING -> "处理中"
            NativeMarketingAssetStatus.FAILED -> "失败"
            NativeMarketingAssetStatus.MISSING -> "丢失"
            else -> ""
        }
        tile.addView(TextView(context).apply {
            text = if (statusText.isBlank()) label else "$label · $statusText"
            textSize = 10f
            setTextColor(Color.WHITE)
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            setPadding(ui.dp(4), ui.dp(2), ui.dp(4), ui.dp(2))
            background = GradientDrawable().apply {
                // The badge background is chosen by comparing statusText with the failed string,
                // so a failed asset gets a different colour from every other state.
                setColor(if (statusText == "失败") 0xCCB23A5A.toInt() else 0x99000000.toInt())
                cornerRadius = ui.dp(4).toFloat()
            }
        }, FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.BOTTOM).apply {
            leftMargin = ui.dp(4)
            bottomMargin = ui.dp(4)
        })
        // The remove button captures asset.id, so removal reports the id rather than the position
        // or label.
        tile.addView(removeButton("移除$label", editable) { onRemove(asset.id) }, FrameLayout.LayoutParams(ui.dp(24), ui.dp(24), Gravity.END or Gravity.TOP).apply {
            topMargin = ui.dp(2)
            rightMargin = ui.dp(2)
        })
        return tile
    }

    /**
     * compact is true when tiles already exist. It then gives a small icon-over-text square;
     * otherwise it gives a wide row with a round icon well and two text lines.
     */
    private fun addTile(editable: Boolean, compact: Boolean): View {
        val tile = FrameLayout(context).apply {
            background = materialAddBackground()
            contentDescription = "添加素材"
            isEnabled = editable
            // Clipping to the background outline keeps children inside the rounded corners of the
            // dashed background.
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            // The click listener is always attached but checks the editable value from render
            // time, so a disabled tray ignores taps.
            setOnClickListener { if (editable) onAdd() }
        }
        if (compact) {
            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            content.addView(ImageView(content.context).apply {
                setImageDrawable(NativeMarketingIcon("imagePlus", ui.colors.accent, ui.dp(22)))
            }, LayoutParams(-2, -2))
            content.addView(TextView(content.context).apply {
                text = "添加"
                textSize = 10f
                gravity = Gravity.CENTER
                setTextColor(ui.colors.muted)
                setPadding(0, ui.dp(4), 0, 0)
            }, LayoutParams(-2, -2))
            tile.addView(content, FrameLayout.LayoutParams(-1, -1))
        } else {
            val content = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                setPadding(ui.dp(12), 0, ui.dp(10), 0)
            }
            // The round well is a FrameLayout only so that the icon can be centred inside its oval
            // background at 40dp.
            val dropWell = FrameLayout(content.context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(ui.colors.wash)
                    setStroke(ui.dp(1), 0x33F3A2BC)
                }
            }
            dropWell.addView(ImageView(dropWell.context).apply {
                setImageDrawable(NativeMarketingIcon("imagePlus", ui.colors.accent, ui.dp(24)))
            }, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
            content.addView(dropWell, LayoutParams(ui.dp(40), ui.dp(40)))
            val textColumn = LinearLayout(content.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(ui.dp(10), 0, 0, 0)
            }
            textColumn.addView(TextView(textColumn.context).apply {
                text = "添加素材"
                textSize = 14f
                setTextColor(ui.colors.text)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                includeFontPadding = false
            }, LayoutParams(-1, -2))
            textColumn.addView(TextView(textColumn.context).apply {
                text = "图片 / 视频 / 声音"
                textSize = 11f
                setTextColor(ui.colors.muted)
                includeFontPadding = false
                setPadding(0, ui.dp(4), 0, 0)
            }, LayoutParams(-1, -2))
            // Weight 1 with zero width lets the text column take whatever is left after the 40dp
            // well and the padding.
            content.addView(textColumn, LayoutParams(0, -2, 1f))
            tile.addView(content, FrameLayout.LayoutParams(-1, -1))
        }
        return tile
    }

    private fun materialAddBackground() = GradientDrawable().apply {
        setColor(0x16F3A2BC)
        cornerRadius = ui.dp(14).toFloat()
        // The stroke is dashed, with 4dp dashes and 3dp gaps, around a 14dp corner radius.
        setStroke(ui.dp(1), 0x66F3A2BC, ui.dp(4).toFloat(), ui.dp(3).toFloat())
    }

    private fun voiceTile(voiceLabel: String, editable: Boolean): View {
        val statusText = if (voiceLabel.isBlank()) "AI自动声音" else voiceLabel
        val tile = tileFrame().apply {
            // Replaces the field-coloured surface set by tileFrame with a tinted one, keeping the
            // clipping from tileFrame.
            background = ui.surface(0x1AF3A2BC, ui.colors.border, 10)
            contentDescription = "声音，$statusText，点击更换"
            isEnabled = editable
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(ui.dp(6), ui.dp(8), ui.dp(6), ui.dp(6))
        }
        content.addView(ImageView(content.context).apply {
            setImageDrawable(NativeMarketingIcon("mic", ui.colors.accent, ui.dp(20)))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(-2, -2))
        // Long voice labels wrap to two lines and are then ellipsised to fit the 60dp tile.
        content.addView(TextView(content.context).apply {
            text = statusText
            textSize = 10f
            maxLines = 2
            gravity = Gravity.CENTER
            ellipsize = android.text.TextUtils.TruncateAt.END
            setTextColor(ui.colors.text)
        }, LayoutParams(-1, -2).apply { topMargin = ui.dp(3) })
        tile.addView(content, FrameLayout.LayoutParams(-1, -1))
        tile.addView(removeButton("清除声音", editable) { onRemoveVoice() }, FrameLayout.LayoutParams(ui.dp(24), ui.dp(24), Gravity.END or Gravity.TOP).apply {
            topMargin = ui.dp(2)
            rightMargin = ui.dp(2)
        })
        // A tap anywhere on the tile opens the voice picker. The remove button is a clickable
        // child, so its taps clear the voice instead.
        tile.setOnClickListener { if (editable) onOpenVoice() }
        return tile
    }

    /**
     * This is the shared base for material, role and voice tiles: a rounded surface that clips its
     * children, such as cropped thumbnails, to its outline.
     */
    private fun tileFrame() = FrameLayout(context).apply {
        background = ui.surface(ui.colors.field, ui.colors.border, 10)
        clipToOutline = true
        outlineProvider = ViewOutlineProvider.BACKGROUND
    }

    private fun roleTile(profile: NativeMarketingProfile, editable: Boolean): View {
        val tile = tileFrame().apply {
            contentDescription = "人物，${profile.name}，点击更换"
            isEnabled = editable
        }
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        tile.addView(image, FrameLayout.LayoutParams(-1, -1))
        // Without a preview, the image view shows a centred person icon with 16dp padding instead
        // of a cropped photo.
        if (profile.previewPath.isBlank()) {
            image.scaleType = ImageView.ScaleType.CENTER
            image.setImageDrawable(NativeMarketingIcon("person", ui.colors.text, ui.dp(24)))
            image.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16))
        } else {
            bindThumbnail(image, profile.previewPath)
        }
        tile.addView(TextView(context).apply {
            text = "人物"
            textSize = 10f
            setTextColor(Color.WHITE)
            setPadding(ui.dp(4), ui.dp(2), ui.dp(4), ui.dp(2))
            background = GradientDrawable().apply {
                setColor(0x99000000.toInt())
                cornerRadius = ui.dp(4).toFloat()
            }
        }, FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.BOTTOM).apply {
            leftMargin = ui.dp(4)
            bottomMargin = ui.dp(4)
        })
        tile.addView(removeButton("清除人物", editable) { onRemoveRole() }, FrameLayout.LayoutParams(ui.dp(24), ui.dp(24), Gravity.END or Gravity.TOP).apply {
            topMargin = ui.dp(2)
            rightMargin = ui.dp(2)
        })
        // As with the voice tile, the tile body reopens the picker, and the × child clears the
        // role.
        tile.setOnClickListener { if (editable) onOpenRole() }
        return tile
    }

    /**
     * Builds a round × button. isEnabled reflects editable for accessibility, and the listener
     * also checks editable, so a disabled button never runs its action.
     */
    private fun removeButton(description: String, editable: Boolean, action: () -> Unit) = TextView(context).apply {
        text = "×"
        textSize = 14f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            setColor(0x99000000.toInt())
            shape = GradientDrawable.OVAL
        }
        contentDescription = description
        isEnabled = editable
        setOnClickListener { if (editable) action() }
    }
}
