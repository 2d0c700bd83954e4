/*
 * Shows a selectable grid of uploaded photos and videos, with an upload button, a refresh button,
 * a selection summary, a status message and a confirm button, and it forwards every user action to
 * NativeMarketingAssetPickerCallbacks. The owner calls render with a
 * NativeMarketingAssetPickerState each time the state changes. render updates the header, the
 * status text and the button enabled states, then passes the items and the busy flag to
 * AssetAdapter. AssetAdapter diffs the list by asset id and rebinds rows through AssetHolder.
 * AssetHolder finds its child views by index, so it depends on the exact child order that assetRow
 * builds.
 */
package com.elvozo.app.nativeapp.marketing

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvozo.app.nativeapp.NativeMarketingIcon

/**
 * bindPreview is called with a cover ImageView, a non-blank preview path and a completion
 * callback; the completion result only decides whether the fallback icon appears. The default
 * always reports failure, so with no loader supplied every cover with a path ends up showing the
 * failure icon.
 */
class NativeMarketingAssetPickerView(
    context: Context,
    private val callbacks: NativeMarketingAssetPickerCallbacks,
    private val bindPreview: (
        ImageView,
        String,
        (Result<Unit>) -> Unit
    ) -> Unit = { _, _, completion -> completion(Result.failure(IllegalStateException("素材封面加载器不可用"))) },
) : LinearLayout(context) {
    // Shared helper that supplies dp conversion, palette colors and prebuilt captions, buttons and
    // surfaces, so all sizes here go through ui.dp.
    private val ui = NativeMarketingCreateUi(context)
    private val upload: Button
    private val refresh: Button
    private val summary: TextView
    private val stateMessage: TextView
    private val list: RecyclerView
    private val confirm: Button
    // Created as a field initializer so it already exists when init attaches it to the
    // RecyclerView below.
    private val adapter = AssetAdapter()

    init {
        orientation = VERTICAL
        setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(10))
        setBackgroundColor(ui.colors.panel)
        addView(ui.caption("选择本次照片或视频，AI 会按内容自动编排。").apply {
            textSize = 11f
            setPadding(0, 0, 0, ui.dp(9))
        })

        // Header row: upload and refresh keep their wrap width, and the summary gets weight 1, so
        // it takes the remaining width and is cut to one line at the end.
        val actions = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        upload = ui.toolButton("上传照片或视频", "image") { callbacks.onUploadAsset() }.apply {
            textSize = 12f
            minHeight = 0
            minimumHeight = 0
            setPadding(ui.dp(10), ui.dp(4), ui.dp(10), ui.dp(4))
        }
        refresh = ui.toolButton("刷新", "refresh") { callbacks.onRefreshAssets() }.apply {
            textSize = 12f
            minHeight = 0
            minimumHeight = 0
            setPadding(ui.dp(10), ui.dp(4), ui.dp(10), ui.dp(4))
        }
        summary = ui.caption("未选择素材").apply {
            textSize = 10f
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            maxLines = 1
        }
        actions.addView(upload, LinearLayout.LayoutParams(-2, ui.dp(40)))
        actions.addView(refresh, LinearLayout.LayoutParams(-2, ui.dp(40)).apply { marginStart = ui.dp(6) })
        actions.addView(
            summary,
            LinearLayout.LayoutParams(0, ui.dp(40), 1f).apply { marginStart = ui.dp(10) },
        )
        addView(actions, LinearLayout.LayoutParams(-1, ui.dp(40)))

        // Polite live region, so accessibility services read out loading, error and empty messages
        // as they change without interrupting.
        stateMessage = ui.body("", true).apply {
            gravity = Gravity.CENTER
            accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
            textSize = 12f
            setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16))
        }
        addView(stateMessage, LinearLayout.LayoutParams(-1, -2))

        // Fixed two-column grid. With itemAnimator set to null, diff updates and rebinds after
        // each render are applied at once rather than animated.
        list = RecyclerView(context).apply {
            layoutManager = GridLayoutManager(context, 2)
            adapter = this@NativeMarketingAssetPickerView.adapter
            isNestedScrollingEnabled = true
            itemAnimator = null
            clipToPadding = false
            contentDescription = "可用素材列表"
        }
        // Height 0 with weight 1 lets the list fill whatever vertical space the header, the status
        // text and the footer button leave.
        addView(list, LinearLayout.LayoutParams(-1, 0, 1f))

        val footer = ui.primaryButton("完成选择") { callbacks.onConfirmAssets() }.apply { textSize = 14f }
        confirm = footer
        addView(confirm, LinearLayout.LayoutParams(-1, ui.dp(46)).apply { topMargin = ui.dp(8) })
    }

    // Recomputes every visible piece from the state alone, so calling it again with the same state
    // leaves the view unchanged and it is safe to call on every state emission.
    fun render(state: NativeMarketingAssetPickerState) {
        // Only the count of selected items is used here; sorting by selectionOrder does not affect
        // the summary text.
        val selected = state.items.filter { it.selectionOrder != null }.sortedBy { it.selectionOrder }
        summary.text = if (selected.isEmpty()) "未选择素材" else "已选择 ${selected.size} 项"

        val columns = 2
        (list.layoutManager as GridLayoutManager).spanCount = columns
        // Layout manager state is saved before the diff is dispatched and restored afterwards.
        // This keeps the scroll offset when inserts or removals near the top would otherwise shift
        // the visible rows.
        val position = list.layoutManager?.onSaveInstanceState()
        adapter.submit(state.items, state.busy)
        position?.let { list.layoutManager?.onRestoreInstanceState(it) }
        // The status text shows in this order of precedence: loading, then error, then empty.
        // Example: loading=true with five items shows "正在读取素材…" and hides the list through the
        // visibility rule at the end of this method.
        stateMessage.visibility = if (state.loading || state.errorMessage.isNotBlank() || state.items.isEmpty()) VISIBLE else GONE
        stateMessage.text = when {
            state.loading -> "正在读取素材…"
            state.errorMessage.isNotBlank() -> "${state.errorMessage}\n点击此处重试"
            state.items.isEmpty() -> "还没有素材，可以上传照片或视频。"
            else -> ""
        }
        // Tapping the message retries only while an error is shown. isClickable is set explicitly
        // because setting a listener makes the view clickable, and clearing it must make the view
        // inert again.
        stateMessage.setOnClickListener(
            if (state.errorMessage.isBlank()) null else View.OnClickListener { callbacks.onRetryAssets() },
        )
        stateMessage.isClickable = state.errorMessage.isNotBlank()
        // While busy, all three buttons are disabled, and the same flag reaches the adapter as
        // locked, which dims and disables every row.
        upload.isEnabled = !state.busy
        refresh.isEnabled = !state.busy
        confirm.isEnabled = !state.busy
        list.visibility = if (state.items.isNotEmpty() && !state.loading) VISIBLE else GONE
    }

    // Builds one grid cell. AssetHolder reads children by index, so the order must stay fixed: row
    // children are art, then the name row (name, manage), then detail. Art children are preview,
    // kind badge, check mark, play button, cover spinner, failed badge, then processing spinner.
    private fun assetRow(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            isClickable = true
            isFocusable = true
            setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(8))
            layoutParams = RecyclerView.LayoutParams(-1, -2).apply {
                setMargins(ui.dp(3), ui.dp(4), ui.dp(3), ui.dp(6))
            }

            // Frame kept at a 4 by 3 ratio. clipToOutline trims the full-bleed preview to the
            // rounded surface.
            val art = NativeMarketingAspectFrame(context, 4, 3).apply {
                background = ui.surface(ui.colors.page, ui.colors.border, 9)
                clipToOutline = true
                addView(ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, FrameLayout.LayoutParams(-1, -1))
                // Bottom-start badge for the kind label; bind fills in 视频 or 照片.
                addView(ui.caption("").apply {
                    setTextColor(ui.colors.text)
                    background = ui.surface(0xB31C1C1F.toInt(), 0, 6)
                    setPadding(ui.dp(7), ui.dp(4), ui.dp(7), ui.dp(4))
                }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START).apply {
                    setMargins(ui.dp(8), 0, 0, ui.dp(8))
                })
                addView(ImageView(context).apply {
                    setImageDrawable(NativeMarketingIcon("check", ui.colors.onPrimary, ui.dp(13)))
                    background = ui.surface(ui.colors.accent, ui.colors.accent, 12)
                    setPadding(ui.dp(5), ui.dp(5), ui.dp(5), ui.dp(5))
                    contentDescription = "已选择"
                }, FrameLayout.LayoutParams(ui.dp(24), ui.dp(24), Gravity.TOP or Gravity.END).apply {
                    setMargins(0, ui.dp(7), ui.dp(7), 0)
                })
                addView(ImageButton(context).apply {
                    setImageDrawable(NativeMarketingIcon("play", ui.colors.text, ui.dp(15)))
                    background = RippleDrawable(
                        ColorStateList.valueOf(ui.colors.wash),
                        ui.surface(0xB31C1C1F.toInt(), 0, 16),
                        null,
                    )
                    setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
                }, FrameLayout.LayoutParams(ui.dp(34), ui.dp(34), Gravity.BOTTOM or Gravity.END).apply {
                    setMargins(0, 0, ui.dp(7), ui.dp(7))
                })
                // Cover-loading spinner, index 4. It starts hidden and is shown only while
                // bindPreview is pending.
                addView(ProgressBar(context).apply {
                    isIndeterminate = true
                    indeterminateTintList = ColorStateList.valueOf(ui.colors.accent)
                    visibility = GONE
                }, FrameLayout.LayoutParams(ui.dp(30), ui.dp(30), Gravity.CENTER))
                // Failed badge, index 5. bind shows it only for FAILED assets.
                addView(ui.caption("未通过").apply {
                    setTextColor(0xFFFFFFFF.toInt())
                    textSize = 10f
                    background = ui.surface(0xFFA33A34.toInt(), 0, 6)
                    setPadding(ui.dp(6), ui.dp(3), ui.dp(6), ui.dp(3))
                }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
                    setMargins(ui.dp(7), ui.dp(7), 0, 0)
                })
                // Processing spinner, index 6, at the same top-start spot as the failed badge.
                // bind shows it for QUEUED or ANALYZING assets, so the two never appear together.
                addView(ProgressBar(context).apply {
                    isIndeterminate = true
                    indeterminateTintList = ColorStateList.valueOf(ui.colors.accent)
                    background = ui.surface(0xB31C1C1F.toInt(), 0, 12)
                    setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4))
                }, FrameLayout.LayoutParams(ui.dp(24), ui.dp(24), Gravity.TOP or Gravity.START).apply {
                    setMargins(ui.dp(7), ui.dp(7), 0, 0)
                })
            }
            addView(art, LinearLayout.LayoutParams(-1, -2))

            addView(LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.TOP
                addView(ui.body("", false).apply {
                    textSize = 12f
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    maxLines = 2
                    setPadding(ui.dp(3), ui.dp(7), 0, 0)
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // Overflow glyph that opens asset management; bind attaches its listener.
                addView(TextView(context).apply {
                    text = "⋯"
                    textSize = 20f
                    gravity = Gravity.CENTER
                    setTextColor(ui.colors.muted)
                    contentDescription = "管理素材"
                    background = RippleDrawable(
                        ColorStateList.valueOf(ui.colors.wash),
                        ui.surface(ui.colors.field, 0, 8),
                        null,
                    )
                }, LinearLayout.LayoutParams(ui.dp(32), ui.dp(30)).apply { topMargin = ui.dp(3) })
            }, LinearLayout.LayoutParams(-1, -2))

            addView(ui.caption("").apply {
                textSize = 10f
                maxLines = 1
                setPadding(ui.dp(3), ui.dp(3), ui.dp(3), 0)
            })
        }
    }

    // Caches the child views by position in the tree that assetRow builds. Changing that tree
    // without updating these indexes breaks the casts when a holder is created.
    private inner class AssetHolder(private val row: LinearLayout) : RecyclerView.ViewHolder(row) {
        private val art = row.getChildAt(0) as FrameLayout
        private val preview = art.getChildAt(0) as ImageView
        private val kind = art.getChildAt(1) as TextView
        private val check = art.getChildAt(2) as ImageView
        private val nameRow = row.getChildAt(1) as LinearLayout
        private val name = nameRow.getChildAt(0) as TextView
        private val manage = nameRow.getChildAt(1) as TextView
        private val detail = row.getChildAt(2) as TextView
        private val previewAction = art.getChildAt(3) as ImageButton
        private val loading = art.getChildAt(4) as ProgressBar
        private val failedBadge = art.getChildAt(5) as TextView
        private val processing = art.getChildAt(6) as ProgressBar

        fun bind(item: NativeMarketingAsset, locked: Boolean) {
            name.text = item.name
            val failed = item.status == NativeMarketingAssetStatus.FAILED
            val processingState = item.status == NativeMarketingAssetStatus.QUEUED ||
                item.status == NativeMarketingAssetStatus.ANALYZING
            // A stored error message is shown only if it is non-blank and contains neither "重试"
            // nor "取消勾选". Any other message falls back to the generic text. Example: "上传失败，请重试"
            // becomes "素材不符合要求，请重新上传".
            val restoredError = item.errorMessage.takeIf { message ->
                message.isNotBlank() && listOf("重试", "取消勾选").none(message::contains)
            } ?: "素材不符合要求，请重新上传"
            kind.text = if (item.kind == "video") "视频" else "照片"
            // Null parts are dropped before joining. Example: a selected video with order 2 gives
            // "本次第2份 · 视频", and a failed photo with no order gives "照片 · 素材不符合要求，请重新上传".
            detail.text = listOfNotNull(
                item.selectionOrder?.let { "本次第${it}份" },
                if (item.kind == "video") "视频" else "照片",
                restoredError.takeIf { failed },
            ).joinToString(" · ")
            failedBadge.visibility = if (failed) VISIBLE else GONE
            processing.visibility = if (processingState) VISIBLE else GONE
            preview.contentDescription = "${item.name}预览"
            val path = item.previewPath
            // The view's tag holds the path last bound to it. If the tag already equals this path
            // and a drawable is present, the load is skipped so the cover does not flicker on
            // rebinds.
            val sameBoundImageReady = path.isNotBlank() &&
                preview.tag == path &&
                preview.drawable != null
            // A blank path is treated as a preview failure at once. The tag is set first so the
            // tag check in showPreviewFailure passes.
            if (path.isBlank()) {
                preview.setImageDrawable(null)
                preview.tag = path
                showPreviewFailure(item, path)
            } else if (sameBoundImageReady) {
                loading.visibility = GONE
                loading.contentDescription = null
                if (preview.scaleType == ImageView.ScaleType.CENTER) {
                    preview.contentDescription = "${item.name}封面加载失败"
                }
            } else {
                // The old image is cleared and the tag is set before the load starts, so the
                // completion below can tell whether this holder still shows the same asset.
                preview.setImageDrawable(null)
                preview.scaleType = ImageView.ScaleType.CENTER_CROP
                preview.tag = path
                loading.visibility = VISIBLE
                loading.contentDescription = "正在加载${item.name}封面"
                // The completion may arrive after the holder has been recycled for another asset.
                // The tag comparison discards such stale results, so they cannot hide the other
                // asset's spinner or replace its cover.
                bindPreview(preview, path) { result ->
                    if (preview.tag == path) {
                        loading.visibility = GONE
                        loading.contentDescription = null
                        if (result.isFailure) showPreviewFailure(item, path)
                    }
                }
            }
            check.visibility = if (item.selected) VISIBLE else GONE
            row.background = RippleDrawable(
                ColorStateList.valueOf(ui.colors.wash),
                ui.surface(
                    if (item.selected) ui.colors.wash else ui.colors.field,
                    if (item.selected) ui.colors.accent else ui.colors.border,
                    12,
                    1,
                ),
                null,
            )
            // Locked takes priority over failed. A failed row during a busy state gets 0.55, not
            // 0.78.
            row.alpha = when {
                locked -> 0.55f
                failed -> 0.78f
                else -> 1f
            }
            // A row can be tapped only when it is unlocked and its asset is selected, READY or
            // FAILED. Unselected QUEUED or ANALYZING assets cannot be tapped. A tap on a failed
            // row opens management instead of toggling selection.
            val clickable = !locked && (item.selected || item.status == NativeMarketingAssetStatus.READY || failed)
            row.contentDescription = listOfNotNull(
                item.name,
                "已选择".takeIf { item.selected },
                "未通过，$restoredError".takeIf { failed },
            ).joinToString("，")
            row.setOnClickListener(
                if (clickable) {
                    View.OnClickListener {
                        if (failed) callbacks.onManageAsset(item) else callbacks.onToggleAsset(item)
                    }
                } else {
                    null
                },
            )
            row.isClickable = clickable
            // A long press opens management for any status, but only when the row is not locked.
            row.setOnLongClickListener(
                if (locked) {
                    null
                } else {
                    View.OnLongClickListener {
                        callbacks.onManageAsset(item)
                        true
                    }
                },
            )
            manage.isEnabled = !locked
            manage.contentDescription = "管理${item.name}"
            // Besides disabling the view, the listener checks locked again, so a click that still
            // arrives while locked does nothing.
            manage.setOnClickListener { if (!locked) callbacks.onManageAsset(item) }
            previewAction.isEnabled = !locked
            previewAction.contentDescription = "预览${item.name}"
            previewAction.setOnClickListener { callbacks.onPreviewAsset(item) }
        }

        /**
         * Returns early if the tag no longer matches, so a late failure for an earlier item cannot
         * overwrite the current cover. Otherwise it hides the spinner and shows a centered
         * placeholder icon.
         */
        private fun showPreviewFailure(item: NativeMarketingAsset, path: String) {
            if (preview.tag != path) return
            loading.visibility = GONE
            loading.contentDescription = null
            preview.scaleType = ImageView.ScaleType.CENTER
            preview.setImageDrawable(NativeMarketingIcon("image", ui.colors.muted, ui.dp(30)))
            preview.contentDescription = "${item.name}封面加载失败"
        }
    }

    // Holds the last submitted list and the busy flag. Stable ids let RecyclerView keep each row's
    // views matched to its asset across updates.
    private inner class AssetAdapter : RecyclerView.Adapter<AssetHolder>() {
        private var items: List<NativeMarketingAsset> = emptyList()
        private var busy = false

        init {
            setHasStableIds(true)
        }

        /**
         * Returns without changes when the list is equal and the lock state has not changed. The
         * same list instance with a changed lock rebinds every row. Any other list is diffed, with
         * asset ids deciding identity and data equality plus the lock state deciding whether a row
         * is rebound.
         */
        fun submit(next: List<NativeMarketingAsset>, locked: Boolean) {
            val current = items
            if (current == next && busy == locked) return
            val lockChanged = busy != locked
            busy = locked
            if (current === next) {
                notifyItemRangeChanged(0, current.size)
                return
            }
            val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = current.size
                override fun getNewListSize(): Int = next.size
                override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                    return current[oldPosition].id == next[newPosition].id
                }

                override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                    return !lockChanged && current[oldPosition] == next[newPosition]
                }
            })
            items = next
            result.dispatchUpdatesTo(this)
        }

        /**
         * The item id is derived from the hash of the asset id, so it stays the same across
         * submits as long as the asset id does.
         */
        override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssetHolder =
            AssetHolder(assetRow())

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: AssetHolder, position: Int) {
            holder.bind(items[position], busy)
        }
    }
}
