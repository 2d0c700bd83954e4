/*
 * Builds a full-screen dialog listing who has and has not read one message, then fills it in
 * asynchronously. show assembles the view tree, displays the dialog right away, and launches a
 * coroutine that fetches the reader data and turns both arrays into Row lists with parseRows. The
 * lists are kept in a local pair that both the fetch and the tab clicks pass to renderData, which
 * waits until data exists and then lets render rebuild the summary, tab counts and list. Any
 * failure replaces the summary with an unavailable message and never closes the dialog.
 */
package com.elvozo.app.chat.ui.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.elvozo.app.R
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.OperatingChatSessions
import com.elvozo.app.chat.net.ChatApiException
import com.elvozo.app.chat.ui.ChatUi
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appTextColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 发送人查看「已读 / 未读」成员列表。
 *
 * 拉取已读详情，返回 `{ readers:[{user_id,display_name,read_at}], unread:[{user_id,display_name}] }`。
 * 展示「已读 N / 未读 M」摘要 + 已读/未读两个分段标签切换列表。失败给「细节不可用」，不阻塞主流程。
 */
object ReadDetailDialog {

    /**
     * One list entry. readAt holds a shortened time string for readers and null for unread
     * members, and null also hides the time label in rowView.
     */
    data class Row(val userId: Long, val name: String, val readAt: String?)

    @SuppressLint("SetTextI18n")
    fun show(ctx: Activity, scope: CoroutineScope, conversationId: Long, messageServerId: Long) {
        val dp = { n: Int -> ChatUi.dp(n) }
        val dialog = Dialog(ctx).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor(this) { AppColors.field }
        }
        val sheet = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor(this) { AppColors.panel }
            elevation = dp(2).toFloat()
        }
        val header = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(8), dp(12), dp(8)) }
        header.addView(TextView(ctx).apply {
            text = "‹"; textSize = 22f; appTextColor(this) { AppColors.text }
            setPadding(dp(14), dp(6), dp(14), dp(6)); isClickable = true; setOnClickListener { dialog.dismiss() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        header.addView(TextView(ctx).apply {
            text = ctx.getString(R.string.chat_readers_title); textSize = 17f; appTextColor(this) { AppColors.text }; maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        sheet.addView(header)

        // Summary（已读 N · 未读 M）+ 分段标签
        val summary = TextView(ctx).apply { textSize = 12f; appTextColor(this) { AppColors.muted }
            // The ellipsis stays until the fetch either renders counts or reports failure.
            setPadding(dp(16), dp(6), dp(16), dp(6)); text = "…" }
        sheet.addView(summary)
        val tabRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(10), 0, dp(10), 0) }
        val tabRead = tabView(ctx, ctx.getString(R.string.chat_read_tab_read))
        val tabUnread = tabView(ctx, ctx.getString(R.string.chat_read_tab_unread))
        tabRow.addView(tabRead, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        tabRow.addView(tabUnread, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        sheet.addView(tabRow)
        root.addView(sheet, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // List 区
        val list = ScrollView(ctx)
        val listLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(6), 0, dp(20)) }
        list.addView(listLayout)
        /**
         * A height of 0 with weight 1 lets the scroll area take whatever height the sheet above
         * leaves.
         */
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        dialog.setContentView(root)
        /**
         * The window fills the screen so the weighted list has room to stretch to the bottom.
         */
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.show()

        /**
         * Both locals are captured by the tab listeners and the coroutine. A tab tap before data
         * arrives only flips showingUnread, and the later fetch result then renders with that
         * latest choice.
         */
        var showingUnread = false
        var cached: Pair<List<Row>, List<Row>>? = null

        tabRead.setOnClickListener { showingUnread = false; renderData(summary, ctx, tabRead, tabUnread, showingUnread, listLayout, dp, cached) }
        tabUnread.setOnClickListener { showingUnread = true; renderData(summary, ctx, tabRead, tabUnread, showingUnread, listLayout, dp, cached) }

        /**
         * The coroutine belongs to the caller's scope, not to the dialog, so it can finish after
         * dismissal. That is why every view update checks dialog.isShowing and is done on the main
         * dispatcher.
         */
        scope.launch {
            try {
                val res = OperatingChatSessions.forActivity(ctx).api.getReaders(conversationId, messageServerId)
                // A missing key becomes an empty array, so the summary shows zero for that side
                // instead of failing.
                val readers = parseRows(res.optJSONArray("readers") ?: JSONArray(), withReadAt = true)
                val unread = parseRows(res.optJSONArray("unread") ?: JSONArray(), withReadAt = false)
                cached = readers to unread
                withContext(Dispatchers.Main) {
                    if (dialog.isShowing) renderData(summary, ctx, tabRead, tabUnread, showingUnread, listLayout, dp, cached)
                }
            } catch (e: ChatApiException) {
                // API errors log their code and all other exceptions log their message, but both
                // branches show the same fallback.
                ChatLog.w("read-detail: ${e.code}")
                withContext(Dispatchers.Main) {
                    if (dialog.isShowing) {
                        summary.text = ctx.getString(R.string.chat_readers_unavailable)
                        // Clearing the list leaves only the unavailable text on screen.
                        listLayout.removeAllViews()
                    }
                }
            } catch (e: Exception) {
                ChatLog.w("read-detail: ${e.message}")
                withContext(Dispatchers.Main) {
                    if (dialog.isShowing) {
                        summary.text = ctx.getString(R.string.chat_readers_unavailable)
                        listLayout.removeAllViews()
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun render(
        summary: TextView, ctx: Activity,
        tabRead: TextView, tabUnread: TextView, showingUnread: Boolean,
        listLayout: LinearLayout, dp: (Int) -> Int,
        rows: List<Row>, unread: List<Row>,
    ) {
        // The summary format receives the reader count first and the unread count second, for
        // example 3 and 2.
        summary.text = ctx.getString(R.string.chat_read_detail_fmt, rows.size, unread.size)
        tabRead.text = "${ctx.getString(R.string.chat_read_tab_read)} ${rows.size}"
        tabUnread.text = "${ctx.getString(R.string.chat_read_tab_unread)} ${unread.size}"
        // With showingUnread false and 3 readers, the list gets those 3 rows. With it true, only
        // the unread rows are shown.
        val current = if (showingUnread) unread else rows
        listLayout.removeAllViews()
        // An empty selection gets a single dash placeholder. The loop below then adds nothing.
        if (current.isEmpty()) {
            listLayout.addView(TextView(ctx).apply {
                text = "—"; textSize = 13f; appTextColor(this) { AppColors.muted }
                gravity = Gravity.CENTER; setPadding(0, dp(50), 0, dp(50))
            })
        }
        for (r in current) {
            listLayout.addView(rowView(ctx, r))
        }
        // Tab styling happens only here, so before the first successful render both tabs keep the
        // plain look from tabView.
        styleTab(tabRead, !showingUnread)
        styleTab(tabUnread, showingUnread)
    }

    private fun renderData(
        summary: TextView, ctx: Activity,
        tabRead: TextView, tabUnread: TextView, showingUnread: Boolean,
        listLayout: LinearLayout, dp: (Int) -> Int,
        cached: Pair<List<Row>, List<Row>>?,
    ) {
        // While cached is still null this returns silently, so early tab taps change nothing on
        // screen.
        val (rows, unread) = cached ?: return
        render(summary, ctx, tabRead, tabUnread, showingUnread, listLayout, dp, rows, unread)
    }

    /**
     * The label is later replaced with a version that adds the count.
     */
    private fun tabView(ctx: Activity, label: String): TextView = TextView(ctx).apply {
        text = label; textSize = 14f; gravity = Gravity.CENTER
        setPadding(0, ChatUi.dp(10), 0, ChatUi.dp(10)); isClickable = true
    }

    private fun styleTab(tv: TextView, selected: Boolean) {
        tv.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        // The selected tab is bold and blue, and the other is normal weight and muted.
        appTextColor(tv) { if (selected) AppColors.blue else AppColors.muted }
    }

    @SuppressLint("SetTextI18n")
    private fun rowView(ctx: Activity, r: Row): View {
        val dp = { n: Int -> ChatUi.dp(n) }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            appBackgroundColor(this) { AppColors.panel }
            setPadding(dp(16), dp(10), dp(16), dp(10))
            addView(TextView(ctx).apply {
                // The avatar is the name's initial on a background picked from the user id, so the
                // same user keeps the same colour.
                text = ChatUi.avatarInitial(r.name); textSize = 15f; appTextColor(this) { Color.WHITE }
                gravity = Gravity.CENTER; appBackground(this) { ChatUi.avatarBg(r.userId) }
            }, LinearLayout.LayoutParams(dp(40), dp(40)))
            addView(TextView(ctx).apply {
                text = r.name; textSize = 15f; appTextColor(this) { AppColors.text }; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
            // Only reader rows carry a time, because parseRows passes null for the unread list.
            if (r.readAt != null) {
                addView(TextView(ctx).apply {
                    text = r.readAt; textSize = 11f; appTextColor(this) { AppColors.muted }
                })
            }
        }
    }

    private fun parseRows(arr: JSONArray, withReadAt: Boolean): List<Row> {
        // This is pre-sized to the array length, but skipped entries can leave the result shorter.
        val out = ArrayList<Row>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped instead of producing a row.
            val o = arr.optJSONObject(i) ?: continue
            // optString gives an empty string for a missing key and the text "null" for a JSON
            // null, and both fall back to a label built from the id. For example, user_id 42 with
            // no name shows "用户 42". A missing user_id reads as 0.
            val name = o.optString("display_name").takeIf { it.isNotBlank() && it != "null" } ?: "用户 ${o.optLong("user_id")}"
            out.add(Row(userId = o.optLong("user_id"), name = name,
                readAt = if (withReadAt) readableAt(o.optString("read_at")) else null))
        }
        return out
    }

    /**
     * A blank or "null" timestamp returns null, so rowView shows no time label.
     */
    private fun readableAt(s: String): String? {
        if (s.isBlank() || s == "null") return null
        // For an ISO-style value laid out as YYYY-MM-DDTHH:mm:ss, characters 5 through 15 are
        // MM-DDTHH:mm, and the T is then replaced by a space. Strings shorter than 16 characters
        // are returned unchanged.
        return if (s.length >= 16) s.substring(5, 16).replace('T', ' ') else s  // "MM-DD HH:mm"
    }
}
