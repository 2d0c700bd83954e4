/*
 * Builds a chat emoji picker with three tabbed pages stacked in one FrameLayout: recently used
 * emoji, a fixed emoji grid, and an image page. The image page shows either bundled images by
 * category or the user's own synced images. Tapping a text emoji records it in a recent list,
 * stored as a JSON array in SharedPreferences, and then calls onPick. The image page loads on a
 * main-thread coroutine scope, reads on the IO dispatcher, and cancels the previous load before
 * starting another. Every image action first checks with CustomEmojiStore that the scope captured
 * at construction is still current, and detaching the view cancels all its coroutines.
 */
package com.elvozo.app.chat.ui.widget

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.elvozo.app.R
import com.elvozo.app.chat.media.BundledEmojiStore
import com.elvozo.app.chat.media.ChatImageDrawable
import com.elvozo.app.chat.media.CustomEmojiStore
import com.elvozo.app.chat.ui.ChatUi.dp
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appTextColor

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * 表情面板：常用（本机持久化）、全部系统表情，以及自定义 / 内置图片表情。
 */
class EmojiPanel(
    context: Context,
    private val onPick: (String) -> Unit,
    private val onSendFavoriteImage: ((String, String) -> Unit)? = null,
    private val identityId: Long = 0L,
    private val onAddCustomImage: (() -> Unit)? = null,
    private val onSendCustomImage: ((CustomEmojiStore.Item) -> Unit)? = null,
    private val onSendBundledImage: ((BundledEmojiStore.Item) -> Unit)? = null,
    private val onOpenStudio: (() -> Unit)? = null,
) : LinearLayout(context) {

    /**
     * Holds all three pages stacked; switchTab shows exactly one by setting the others to GONE.
     */
    private val pages = FrameLayout(context)

    private val emojiPage: ScrollView
    private val recentPage: ScrollView
    private val customPage: FrameLayout
    private val customBody = FrameLayout(context)
    /**
     * Runs on Main.immediate so results can touch views directly. SupervisorJob keeps one failed
     * child, such as a single image decode, from cancelling the others. The scope is cancelled in
     * onDetachedFromWindow.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Captured once from identityId. Every later load, tap and long-press compares it with
     * CustomEmojiStore.isCurrent, and a null value makes loadCustom show only a status message.
     */
    private val customScope = CustomEmojiStore.captureScope(identityId)
    /**
     * Selected image category. "mine" means the user's own images; any other value is matched
     * against BundledEmojiStore item kinds. It is read again after a load finishes, so results for
     * a category the user has left are dropped.
     */
    private var customKind = "motion"
    /**
     * Only one image-page load runs at a time; loadCustom cancels this job before starting
     * another.
     */
    private var customLoadJob: Job? = null
    private var customLoaded = false

    /**
     * Tab views in index order: 0 recent, 1 all, 2 custom. These match the indices switchTab
     * tests.
     */
    private val tabs = mutableListOf<TextView>()

    init {
        orientation = VERTICAL
        appBackgroundColor(this) { AppColors.field }

        // 分类标签
        val tabBar = LinearLayout(context).apply {
            orientation = HORIZONTAL
            setPadding(dp(12), 0, dp(12), 0)
        }
        // The index i passed to switchTab is the position in this list, so reordering these labels
        // would change which page each tab shows.
        listOf(context.getString(R.string.chat_emoji_tab_recent), context.getString(R.string.chat_emoji_tab_all), context.getString(R.string.chat_emoji_tab_custom)).forEachIndexed { i, t ->
            val tv = TextView(context).apply {
                text = t
                textSize = 14f
                setPadding(dp(10), dp(8), dp(10), dp(8))
                isClickable = true
                setOnClickListener { switchTab(i) }
            }
            tabs.add(tv)
            tabBar.addView(tv)
        }
        // The studio entry is not added to tabs, so switchTab never restyles or selects it.
        onOpenStudio?.let { open ->
            tabBar.addView(TextView(context).apply {
                text = "更多 / 制作"
                textSize = 14f
                setPadding(dp(10), dp(8), dp(10), dp(8))
                appTextColor(this) { AppColors.blue }
                setOnClickListener { open() }
            })
        }
        addView(tabBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        emojiPage = emojiGrid(EMOJIS) { e ->
            recordRecent(e); onPick(e)
        }
        // Built from the stored list at construction; refreshRecent rebuilds its cells each time
        // tab 0 is selected.
        recentPage = emojiGrid(recentEmojis()) { e ->
            recordRecent(e); onPick(e)
        }
        customPage = FrameLayout(context)
        val customRoot = LinearLayout(context).apply { orientation = VERTICAL }
        val categoryBar = LinearLayout(context).apply { orientation = HORIZONTAL }
        // Each pair is the kind stored into customKind and its label. Tapping a label reloads the
        // image page for that kind.
        listOf("mine" to "我的", "motion" to "动图155", "emoji" to "表情80", "sticker" to "贴图132").forEach { (kind, label) ->
            categoryBar.addView(TextView(context).apply {
                text = label
                textSize = 13f
                contentDescription = "自定义表情分类 $label"
                setPadding(dp(8), dp(8), dp(8), dp(8))
                appTextColor(this) { AppColors.blue }
                setOnClickListener {
                    customKind = kind
                    loadCustom()
                }
            })
        }
        customRoot.addView(categoryBar)
        // Height 0 with weight 1 lets customBody take all the space left under the category bar.
        customRoot.addView(customBody, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        customPage.addView(customRoot, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))

        pages.addView(emojiPage, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        pages.addView(recentPage, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        pages.addView(customPage, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        // Fixed 212dp height for the page area; the scroll views inside handle overflow.
        addView(pages, LayoutParams(LayoutParams.MATCH_PARENT, dp(212)))
        // Starts on the recent tab, which also rebuilds the recent grid through refreshRecent.
        switchTab(0)
    }

    override fun onDetachedFromWindow() {
        // Cancels every coroutine launched from scope, including pending image-page loads and
        // per-image decodes.
        scope.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Highlights the chosen tab, shows its page and hides the others. Index 2 triggers an
     * image-page load every time, and index 0 rebuilds the recent grid.
     */
    private fun switchTab(idx: Int) {
        tabs.forEachIndexed { i, tv ->
            appTextColor(tv) { if (i == idx) AppColors.blue else AppColors.muted }
            tv.typeface = if (i == idx) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        emojiPage.visibility = if (idx == 1) View.VISIBLE else View.GONE
        recentPage.visibility = if (idx == 0) View.VISIBLE else View.GONE
        customPage.visibility = if (idx == 2) View.VISIBLE else View.GONE
        if (idx == 2) {
            customLoaded = true
            loadCustom()
        }
        if (idx == 0) refreshRecent()
    }

    private fun refreshRecent() {
        // The grid is the scroll view's only child, created by emojiGrid; if it is missing, the
        // refresh does nothing.
        val grid = recentPage.getChildAt(0) as? GridLayout ?: return
        grid.removeAllViews()
        // Cells repeat the same record-then-pick action as the constructor, so a tap here moves
        // the emoji to the front for the next refresh.
        bindEmojiCells(grid, recentEmojis()) { e ->
            recordRecent(e)
            onPick(e)
        }
        // When nothing has been stored, a full-width message is added and tagged so resizeGrid can
        // find it and widen it along with the grid.
        if (recentEmojis().isEmpty()) {
            grid.addView(TextView(context).apply {
                tag = "emoji-empty"
                text = context.getString(R.string.chat_emoji_recent_empty)
                textSize = 13f
                appTextColor(this) { AppColors.muted }
                gravity = Gravity.CENTER
            }, GridLayout.LayoutParams().apply {
                // Spanning from column 0 across all current columns keeps the message on its own
                // row.
                columnSpec = GridLayout.spec(0, grid.columnCount)
                width = dp(EmojiPanelLayout.fullSpanWidthDp(grid.columnCount))
                height = dp(40)
            })
        }
    }

    private fun emojiGrid(emojis: List<String>, onPickEmoji: (String) -> Unit): ScrollView {
        return ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            // The column count is recomputed from the new width on every layout, so rotation or
            // resizing changes how many 80dp cells fit per row.
            addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
                (getChildAt(0) as? GridLayout)?.let { grid ->
                    resizeGrid(grid, right - left, dp(80) + 4)
                }
            }
            addView(GridLayout(context).apply {
                columnCount = COLUMNS
                setPadding(dp(8), dp(8), dp(8), dp(8))
                bindEmojiCells(this, emojis, onPickEmoji)
            })
        }
    }

    /**
     * Sets the column count to how many cells of minimumCellWidthPx fit in the width minus
     * padding, never fewer than one. Example: 1080px wide, with 24px padding per side and a 244px
     * minimum, gives 1032 / 244 = 4 columns. Returns early when the count and the empty message's
     * width already match, which avoids repeated layout requests.
     */
    private fun resizeGrid(grid: GridLayout, availableWidth: Int, minimumCellWidthPx: Int) {
        // A zero or negative width comes from a view not yet laid out; it is ignored rather than
        // collapsing the grid.
        if (availableWidth <= 0) return
        val usableWidth = (availableWidth - grid.paddingLeft - grid.paddingRight)
            .coerceAtLeast(1)
        val columns = maxOf(1, usableWidth / minimumCellWidthPx)
        val empty = grid.findViewWithTag<TextView>("emoji-empty")
        if (grid.columnCount == columns &&
            (empty == null || empty.layoutParams.width == usableWidth)
        ) return
        // The span is first narrowed to no more than both the old and new counts, so the message
        // never spans past the column count while it changes. After the new count is set, the span
        // is widened to cover every column.
        if (empty != null) {
            empty.layoutParams = (empty.layoutParams as GridLayout.LayoutParams).also {
                it.columnSpec = GridLayout.spec(0, minOf(columns, grid.columnCount))
                it.width = usableWidth
            }
        }
        grid.columnCount = columns
        if (empty != null) {
            empty.layoutParams = (empty.layoutParams as GridLayout.LayoutParams).also {
                it.columnSpec = GridLayout.spec(0, columns)
            }
        }
    }

    private fun bindEmojiCells(
        grid: GridLayout,
        emojis: List<String>,
        onPickEmoji: (String) -> Unit,
    ) {
        // Each emoji becomes a fixed 80dp square text cell, and its click passes that exact string
        // to onPickEmoji.
        emojis.forEach { e ->
            grid.addView(TextView(context).apply {
                text = e
                textSize = 48f
                gravity = Gravity.CENTER
                isClickable = true
                layoutParams = GridLayout.LayoutParams().apply {
                    width = dp(80)
                    height = dp(80)
                    setMargins(2, 2, 2, 2)
                }
                setOnClickListener { onPickEmoji(e) }
            })
        }
    }

    /**
     * Loads the image page for customKind into customBody. Bundled kinds are read and filtered off
     * the main thread, while "mine" first syncs and then lists the local store. A stale result,
     * from a changed category or a scope that is no longer current, is dropped.
     */
    private fun loadCustom() {
        customLoadJob?.cancel()
        val customScope = customScope
        // A null scope, or one that is no longer current, blocks all loading and shows a message
        // instead.
        if (customScope == null || !CustomEmojiStore.isCurrent(customScope)) {
            showCustomStatus("登录状态已改变，请重新打开聊天后使用表情。")
            return
        }
        if (customKind != "mine") {
            // Copied so the coroutine compares against the kind it was started for.
            val kind = customKind
            customLoadJob = scope.launch {
                try {
                    val items = withContext(Dispatchers.IO) {
                        BundledEmojiStore.items(context).filter { it.kind == kind }
                    }
                    // The user may have switched category or account while the read ran; in that
                    // case the result is discarded without touching the view.
                    if (customKind != kind || !CustomEmojiStore.isCurrent(customScope)) return@launch
                    customBody.removeAllViews()
                    customBody.addView(
                        BundledEmojiGrid(context, items, scope) {
                            // Currentness is checked again at tap time, since the grid can outlive
                            // the login it was loaded under.
                            if (CustomEmojiStore.isCurrent(customScope)) onSendBundledImage?.invoke(it)
                            else Toast.makeText(context, "登录状态已改变，请重新打开聊天。", Toast.LENGTH_LONG).show()
                        },
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
                    )
                } catch (c: CancellationException) {
                    // Rethrowing cancellation lets a cancelled load end quietly instead of
                    // replacing the page with an error message.
                    throw c
                } catch (c: Exception) {
                    showCustomStatus(c.message ?: "内置表情读取失败，请重试")
                }
            }
            return
        }
        showCustomStatus("正在读取自定义表情…")
        customLoadJob = scope.launch {
            try {
                // A failed sync does not abort the load: it becomes a warning string, and the
                // locally cached list is still shown. Success gives null and no warning.
                val fallbackWarning = try {
                    CustomEmojiStore.sync(context, customScope)
                    null
                } catch (c: CancellationException) {
                    throw c
                } catch (c: Exception) {
                    "云端同步失败，显示本机缓存：${c.message ?: "请重试"}"
                }
                val items = withContext(Dispatchers.IO) {
                    CustomEmojiStore.list(context, customScope)
                }
                if (!CustomEmojiStore.isCurrent(customScope)) {
                    showCustomStatus("登录状态已改变，请重新打开聊天后使用表情。")
                    return@launch
                }
                renderCustom(items, customScope)
                // The warning is drawn over the bottom of the rendered panel, because customBody
                // is a FrameLayout and the gravity is BOTTOM.
                fallbackWarning?.let { warning ->
                    customBody.addView(TextView(context).apply {
                        text = warning
                        textSize = 12f
                        appTextColor(this) { AppColors.danger }
                        setPadding(dp(8), 0, dp(8), 0)
                    }, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM,
                    ))
                }
            } catch (c: CancellationException) {
                throw c
            } catch (c: Exception) {
                showCustomStatus("读取自定义表情失败：${c.message ?: "请重新打开后重试。"}")
            }
        }
    }

    /**
     * Public entry that reloads the image page for the current category; the manager dialog
     * callback calls it after changes.
     */
    fun refreshCustom() {
        customLoaded = true
        loadCustom()
    }

    /**
     * Replaces anything in customBody with one centered message, used for loading, errors and a
     * changed login.
     */
    private fun showCustomStatus(message: String) {
        customBody.removeAllViews()
        customBody.addView(TextView(context).apply {
            text = message
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(12), dp(16), dp(12))
            appTextColor(this) { AppColors.muted }
        }, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    /**
     * Draws the user's image page: add and manage buttons, a count line, and a 3-column grid of
     * 96dp image cells. Each image decodes in its own coroutine. It is shown only if the scope is
     * still current and the cell is still attached; otherwise the decoded drawable is stopped.
     */
    private fun renderCustom(local: List<CustomEmojiStore.Item>, library: CustomEmojiStore.Scope) {
        customBody.removeAllViews()
        val panel = LinearLayout(context).apply { orientation = VERTICAL }

        val actions = LinearLayout(context).apply {
            orientation = HORIZONTAL
            setPadding(dp(8), 0, dp(8), 0)
        }
        actions.addView(customAction(library, "＋ 添加表情") {
            onAddCustomImage?.invoke() ?: Toast.makeText(context, "当前页面暂不支持添加表情。", Toast.LENGTH_LONG).show()
        }, LinearLayout.LayoutParams(0, dp(48), 1f))
        actions.addView(customAction(library, "管理表情") {
            CustomEmojiManagerDialog.show(context, library) { refreshCustom() }
        }, LinearLayout.LayoutParams(0, dp(48), 1f))
        panel.addView(actions)

        panel.addView(TextView(context).apply {
            // Shows the item count against the store's limit.
            text = "自定义表情 ${local.size}/${CustomEmojiStore.MAX_ITEMS} · 长按可管理"
            textSize = 12f
            appTextColor(this) { AppColors.muted }
            setPadding(dp(12), 0, dp(12), dp(4))
        })

        val grid = GridLayout(context).apply {
            columnCount = CUSTOM_COLUMNS
            setPadding(dp(6), dp(6), dp(6), dp(6))
            // 1-based position used only in each cell's spoken description.
            var index = 0
            local.forEach { item ->
                index++
                val imageView = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    isClickable = true
                    contentDescription = "发送自定义表情 $index${if (item.mime == "image/gif") "，动图" else ""}"
                    setPadding(dp(4), dp(4), dp(4), dp(4))
                    layoutParams = GridLayout.LayoutParams().apply {
                        width = dp(96); height = dp(96)
                        setMargins(dp(1), dp(1), dp(1), dp(1))
                    }
                    appBackgroundColor(this) { AppColors.field }
                    setOnClickListener {
                        // A tap sends the item only while the captured scope is current. Otherwise
                        // it shows a toast and replaces the page with the changed-login message.
                        if (CustomEmojiStore.isCurrent(library)) onSendCustomImage?.invoke(item) ?: Unit
                        else {
                            Toast.makeText(context, "登录状态已改变，请重新打开聊天。", Toast.LENGTH_LONG).show()
                            showCustomStatus("登录状态已改变，请重新打开聊天后使用表情。")
                        }
                    }
                    // Returning true consumes the long press so no click follows it.
                    setOnLongClickListener {
                        if (CustomEmojiStore.isCurrent(library)) {
                            CustomEmojiManagerDialog.show(context, library) { refreshCustom() }
                        } else {
                            Toast.makeText(context, "登录状态已改变，请重新打开聊天。", Toast.LENGTH_LONG).show()
                            showCustomStatus("登录状态已改变，请重新打开聊天后使用表情。")
                        }
                        true
                    }
                    addView(this)
                }
                scope.launch {
                    val drawable = ChatImageDrawable.load(item.file, dp(96))
                    // The cell may have been removed, by a reload or by the panel detaching, while
                    // the image decoded; in that case the drawable is not set on it.
                    if (
                        drawable != null &&
                        CustomEmojiStore.isCurrent(library) &&
                        imageView.isAttachedToWindow
                    ) {
                        imageView.setImageDrawable(drawable)
                        ChatImageDrawable.start(drawable)
                        // After display, the listener restarts the drawable when the cell returns
                        // to a window and stops it when the cell leaves.
                        imageView.addOnAttachStateChangeListener(
                            DrawableAttachListener(drawable)
                        )
                    } else {
                        ChatImageDrawable.stop(drawable)
                    }
                }
            }
            if (local.isEmpty()) {
                addView(TextView(context).apply {
                    tag = "emoji-empty"
                    text = "还没有自定义表情。\n可从聊天图片或动图长按“添加到表情”，也可点击上方从相册或文件导入。"
                    textSize = 13f
                    appTextColor(this) { AppColors.muted }
                    setPadding(dp(6), dp(8), dp(6), dp(8))
                }, GridLayout.LayoutParams().apply {
                    columnSpec = GridLayout.spec(0, CUSTOM_COLUMNS)
                    // 288dp equals three 96dp cells, the width of a full row.
                    width = dp(288)
                    height = LayoutParams.WRAP_CONTENT
                })
            }
        }
        val scrollView = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
                (getChildAt(0) as? GridLayout)?.let { grid ->
                    resizeGrid(grid, right - left, dp(98))
                }
            }
            addView(grid)
        }
        panel.addView(scrollView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        customBody.addView(panel, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
    }

    /**
     * Button factory that runs action only while library is current. Otherwise it reports the
     * changed login the same way image cells do.
     */
    private fun customAction(
        library: CustomEmojiStore.Scope,
        label: String,
        action: () -> Unit,
    ) = TextView(context).apply {
        text = label
        textSize = 14f
        gravity = Gravity.CENTER
        minimumHeight = dp(48)
        isClickable = true
        appTextColor(this) { AppColors.blue }
        setOnClickListener {
            if (CustomEmojiStore.isCurrent(library)) action()
            else {
                Toast.makeText(context, "登录状态已改变，请重新打开聊天。", Toast.LENGTH_LONG).show()
                showCustomStatus("登录状态已改变，请重新打开聊天后使用表情。")
            }
        }
    }

    // ---- 常用最近 ----
    private fun prefs(): SharedPreferences = context.getSharedPreferences("im_emoji", Context.MODE_PRIVATE)
    /**
     * Reads the stored JSON array. Blank entries are dropped, and any parse error yields an empty
     * list, so corrupt data shows the empty message.
     */
    private fun recentEmojis(): List<String> = try {
        val arr = JSONArray(prefs().getString("recent", "[]"))
        (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    } catch (_: Exception) { emptyList() }

    /**
     * Moves e to the front without duplicates and keeps at most MAX_RECENT entries. Example: with
     * [A, B, C] stored, picking B stores [B, A, C]; picking a new D on a full list of 24 drops the
     * last, oldest entry.
     */
    private fun recordRecent(e: String) {
        val list = recentEmojis().toMutableList()
        list.remove(e)
        list.add(0, e)
        val trimmed = list.take(MAX_RECENT)
        prefs().edit().putString("recent", JSONArray(trimmed).toString()).apply()
    }

    companion object {
        /**
         * Starting column count for text grids, before resizeGrid adjusts it to the width.
         */
        private const val COLUMNS = 4
        private const val MAX_RECENT = 24
        private const val CUSTOM_COLUMNS = 3

        /**
         * Fixed list shown on the all-emoji tab, in display order.
         */
        private val EMOJIS = listOf(
            "😀", "😁", "😂", "🤣", "😊", "😍", "😘", "😜",
            "🤔", "😎", "🥳", "😴", "😭", "😤", "😅", "🙄",
            "👍", "👎", "👏", "🙏", "💪", "🤝", "✌️", "🤙",
            "❤️", "💔", "💕", "🌹", "🎉", "🎂", "🍺", "☕",
            "☀️", "🌙", "⭐", "🔥", "💧", "🌈", "⚡", "❄️",
            "😃", "😄", "😆", "😉", "😋", "😝", "🤗", "🤭",
            "😶", "😐", "😢", "😥", "😩", "😫", "🥺", "😱",
            "🤯", "😷", "🤒", "🤕", "🤧", "😇", "🥰", "😬",
            "🚀", "✈️", "🚗", "🏠", "📱", "💻", "⌚", "📷",
            "💰", "🧧", "🎁", "🎊", "⚽", "🏀", "🎮", "🎵",
        )
    }
}
