/*
 * Builds a horizontally paged grid of action buttons for a chat screen. setItems splits the items
 * into pages of eight, and a RecyclerView with a PagerSnapHelper shows one page at a time. A row
 * of dots below the pager marks the current page. Each page holder rebuilds its grid on bind, four
 * cells per row and two rows per page, padding short rows and pages with blank views. Tapping a
 * cell passes the item's key to onItemClick, and the dots are redrawn when scrolling settles and
 * after setItems.
 */
package com.elvozo.app.chat.ui.widget

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.elvozo.app.R
import com.elvozo.app.chat.ui.ChatUi
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appTextColor

/**
 * 微信风 "+" 扩展面板：4×2 网格（每页 8 个），可左右翻页，底部页指示点。
 */
class ChatPlusPanel(context: Context, private val onItemClick: (String) -> Unit) : LinearLayout(context) {

    /**
     * Only key reaches the click callback; iconRes and label just set the cell's look.
     */
    data class Item(val key: String, val iconRes: Int, val label: String)

    private val dp: (Int) -> Int = { ChatUi.dp(it) }
    private val pageAdapter = PageAdapter()
    private val pager: RecyclerView
    private val dots: LinearLayout
    /**
     * Copied from the adapter in setItems and read by refreshDots, so it must be set before the
     * dots are drawn.
     */
    private var pageCount = 0

    init {
        orientation = VERTICAL
        // 跟随主题切换底色
        appBackgroundColor(this) { AppColors.field }
        pager = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = pageAdapter
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
            overScrollMode = OVER_SCROLL_NEVER
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Reacting only to IDLE means the dots change once a snap finishes, not on
                    // every scroll frame.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) refreshDots()
                }
            })
        }
        // Snapping makes each fling stop on a whole page, which lets findFirstVisibleItemPosition
        // in refreshDots name the current page.
        PagerSnapHelper().attachToRecyclerView(pager)
        dots = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, dp(2), 0, dp(10))
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }
        addView(pager)
        addView(dots)
    }

    fun setItems(items: List<Item>) {
        // For example, 11 items become pages of 8 and 3, while an empty list gives zero pages and
        // refreshDots then hides the dots.
        pageAdapter.setPages(items.chunked(PAGE_SIZE))
        pageCount = pageAdapter.itemCount
        pager.scrollToPosition(0)
        // Dots are rebuilt once the pager has laid out the first page.
        pager.post { refreshDots() }
    }

    private fun refreshDots() {
        // With one page or none there is nothing to indicate, so the dot row is taken out of
        // layout.
        if (pageCount <= 1) {
            dots.visibility = View.GONE
            return
        }
        // Before the pager has laid out any child (e.g. while the panel is hidden) this is -1; the
        // pager then shows its first page once laid out, so the first dot is drawn as active.
        val page = (pager.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()?.coerceAtLeast(0) ?: 0
        // The dots are rebuilt rather than toggled, so their count always follows pageCount.
        dots.removeAllViews()
        for (i in 0 until pageCount) {
            val dot = ImageView(context).apply {
                setImageResource(if (i == page) R.drawable.chat_dot_on else R.drawable.chat_dot_off)
                layoutParams = LayoutParams(dp(6), dp(6)).apply {
                    marginStart = dp(3); marginEnd = dp(3)
                }
            }
            dots.addView(dot)
        }
        dots.visibility = View.VISIBLE
    }

    private inner class PageAdapter : RecyclerView.Adapter<PageAdapter.PageHolder>() {
        private var pages: List<List<Item>> = emptyList()
        fun setPages(p: List<List<Item>>) {
            pages = p
            // Every page is rebound, since both the number of pages and their contents may have
            // changed.
            notifyDataSetChanged()
        }
        override fun getItemCount(): Int = pages.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder =
            PageHolder(buildPage())
        override fun onBindViewHolder(holder: PageHolder, position: Int) = holder.bind(pages[position])

        // 一页 = 两行，每行 4 列
        private fun buildPage(): LinearLayout {
            val screenW: Int = context.resources.displayMetrics.widthPixels
            val col = LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(dp(12), dp(12), dp(12), dp(4))
                // Each page is as wide as the display rather than the panel, so one page fills the
                // pager when the panel spans the screen.
                layoutParams = RecyclerView.LayoutParams(screenW, RecyclerView.LayoutParams.MATCH_PARENT)
            }
            return col
        }

        private fun buildRow(items: List<Item>): LinearLayout {
            val row = LinearLayout(context).apply {
                orientation = HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
            }
            // 每行固定 4 个 slot，缺失补空占位，保证 4 列对齐
            for (it in items) {
                row.addView(cell(it), LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            }
            // For 3 items this adds one blank view, and with every slot at weight 1 the cells keep
            // the width of a full row.
            repeat(4 - items.size) {
                row.addView(View(context), LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            }
            return row
        }

        private fun cell(item: Item): View {
            val cell = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
                isClickable = true
                setOnClickListener { this@ChatPlusPanel.onItemClick(item.key) }
            }
            // 图标：56dp 方块卡片背景
            val icon = FrameLayout(context).apply {
                appBackground(this) {
                    context.getDrawable(R.drawable.chat_plus_card_bg)
                }
                layoutParams = LinearLayout.LayoutParams(dp(56), dp(56))
            }
            icon.addView(ImageView(context).apply {
                setImageResource(item.iconRes)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setPadding(dp(4), dp(4), dp(4), dp(4))
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            cell.addView(icon)

            val tv = TextView(context).apply {
                text = item.label
                textSize = 12f
                appTextColor(this) { AppColors.muted }
                gravity = Gravity.CENTER
            }
            cell.addView(tv, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(6)
            })
            return cell
        }

        inner class PageHolder(private val grid: LinearLayout) : RecyclerView.ViewHolder(grid) {
            fun bind(items: List<Item>) {
                // Holders are recycled across pages, so the previous page's rows are cleared
                // first.
                grid.removeAllViews()
                items.chunked(4).forEach { row -> grid.addView(buildRow(row)) }
                // 补空行使每页高度一致
                val rowsUsed = (items.size + 3) / 4
                repeat(2 - rowsUsed) {
                    grid.addView(this@PageAdapter.buildRow(emptyList()))
                }
            }
        }
    }

    companion object {
        /**
         * Two rows of four, matching the fixed counts used in bind and buildRow.
         */
        private const val PAGE_SIZE = 8
    }
}
