/*
 * Shows a live room's question feed and lets the host reply and moderate, or lets a viewer post,
 * depending on the host and messageControls flags. A polling coroutine calls read(), which fetches
 * the feed JSON and updates mute state. When the serialized questions change, read() also pushes
 * danmaku entries to updateDanmaku and rebuilds the list through render(). Sends and moderation
 * POST through api and then call refresh(), which wakes the poll loop early through a conflated
 * channel. All coroutines run under one SupervisorJob that dispose() cancels.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.text.InputFilter
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appTextColor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import org.json.JSONArray
import org.json.JSONObject

internal class NativeLiveQuestionFeed(
    context: Context,
    private val api: NativeApiClient,
    roomId: Long,
    private val host: Boolean,
    private val messageControls: Boolean,
    private val updateDanmaku: (Map<Long, Pair<String, String>>) -> Unit,
    parentScope: CoroutineScope,
) : LinearLayout(context) {
    /**
     * The job is parented to the parent scope's Job, if it has one, so cancelling the parent also
     * stops this feed. Being a supervisor, one failed launch does not cancel the poll loop or
     * other sends.
     */
    private val job = SupervisorJob(parentScope.coroutineContext[kotlinx.coroutines.Job])
    private val scope = CoroutineScope(parentScope.coroutineContext + job)
    /**
     * Conflated: any number of refresh() calls made before the loop waits collapse into one
     * pending wake-up, so a burst of actions causes at most one extra read.
     */
    private val updates = Channel<Unit>(Channel.CONFLATED)
    /**
     * Feed reads and viewer posts use path/feed, while host replies and moderation append a
     * question id to this path.
     */
    private val path = "/api/business/live/rooms/$roomId/questions"
    private val rows = LinearLayout(context).apply { orientation = VERTICAL }
    private val scroll = ScrollView(context).apply { addView(rows) }
    private val composer = LinearLayout(context).apply { orientation = VERTICAL }
    private var mode = NativeLiveMessageMode.DANMAKU
    /**
     * With messageControls, showModes() keeps this label in step with the chosen mode.
     */
    private val openComposer = button(if (messageControls) mode.label else "提问") {
        setViewerComposerOpen(true)
    }
    private val closeComposer = button("收起") { setViewerComposerOpen(false) }
    private val target = label("").apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END }
    private val input = EditText(context).apply {
        hint = if (host) {
            "输入文字回复"
        } else if (messageControls) {
            mode.prompt
        } else {
            "向主播提问"
        }
        contentDescription = hint
        textSize = 15f
        isSingleLine = true
        filters = arrayOf(InputFilter.LengthFilter(280))
    }
    private val status = label("").apply { visibility = GONE }
    private val send = button("发送") { submit() }
    private val modeButton = button(mode.label) { showModes() }
    private val muteList = button("禁言名单") { showMuteList() }.apply { visibility = GONE }
    /**
     * Only the host layout adds this button. submit() disables it during a send so the reply
     * target cannot be cleared mid-request.
     */
    private val cancel = button("取消") { selectedId = null; input.text.clear(); composer.visibility = GONE }
    /**
     * Serialized questions array from the last successful render, null until the first one; read()
     * skips the danmaku push and render when it is unchanged.
     */
    private var signature: String? = null
    /**
     * The question the host is replying to; submit() in host mode returns without sending while
     * this is null.
     */
    private var selectedId: Long? = null
    /**
     * Replaced wholesale on each read; showMuteList() uses indexes into it as menu item ids.
     */
    private var mutedViewers = JSONArray()
    private var muted = false
    private var sending = false
    private var viewerComposerOpen = false

    init {
        orientation = VERTICAL
        setPadding(0, dp(if (host) 8 else 0), 0, dp(if (host) 6 else 2))
        val title = label("直播互动").apply {
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
        }
        if (host) {
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(title, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (messageControls) addView(muteList)
            })
        }
        if (!host) {
            addView(openComposer, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)))
        }
        // Viewers start with the history hidden; setViewerComposerOpen(true) reveals it together
        // with the composer.
        scroll.visibility = if (host) VISIBLE else GONE
        addView(scroll, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32)).apply { topMargin = dp(3) })
        if (host) {
            composer.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(target, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(cancel)
            })
        }
        // Hidden for both roles at first: the host opens it with a row's reply button, the viewer
        // with openComposer.
        composer.visibility = GONE
        composer.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            if (!host && messageControls) addView(modeButton, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)))
            addView(input, LayoutParams(0, dp(46), 1f))
            addView(send)
            if (!host) addView(closeComposer, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)).apply { marginStart = dp(3) })
        })
        addView(composer)
        addView(status)
        // Poll at most once a second; refresh() wakes the loop early, otherwise it re-reads after 15 s.
        scope.launch {
            var requestStartedAt = Long.MIN_VALUE
            while (isActive) {
                // Long.MIN_VALUE marks the first pass, which waits 0 ms. Later passes wait out the
                // rest of one second from the previous request's start. For example, if a read
                // took 300 ms and a refresh arrived at once, the loop waits 700 ms; after a 15 s
                // idle wait it waits 0.
                val elapsed = when {
                    requestStartedAt == Long.MIN_VALUE -> 1_000L
                    else -> SystemClock.elapsedRealtime() - requestStartedAt
                }
                delay((1_000 - elapsed).coerceAtLeast(0L))
                requestStartedAt = SystemClock.elapsedRealtime()
                read()
                // Null on timeout and Unit on a refresh; the loop reads again either way.
                withTimeoutOrNull(15_000) { updates.receive() }
            }
        }
    }

    /**
     * trySend never suspends; after dispose() closes the channel it fails without throwing.
     */
    fun refresh() { updates.trySend(Unit) }

    private fun setViewerComposerOpen(open: Boolean) {
        // Repeated calls with the same state return early, so focus and keyboard requests are not
        // repeated.
        if (viewerComposerOpen == open) return
        viewerComposerOpen = open
        openComposer.visibility = if (open) GONE else VISIBLE
        scroll.visibility = if (open) VISIBLE else GONE
        composer.visibility = if (open) VISIBLE else GONE
        // Matches showStatus(): text is shown to a viewer only while the composer is open.
        status.visibility = if (open && status.text.isNotBlank()) VISIBLE else GONE
        val padding = if (open) dp(6) else 0
        setPadding(padding, 0, padding, padding)
        appBackgroundColor { if (viewerComposerOpen) AppColors.panel else Color.TRANSPARENT }
        if (open) {
            resizeHistory()
            // Posted so it runs after layout, when rows.bottom reflects the new content.
            scroll.post { scroll.scrollTo(0, rows.bottom) }
            input.requestFocus()
            // Posted to run after focus settles, and rechecked because the composer may have been
            // closed in the meantime.
            input.post {
                if (viewerComposerOpen && input.hasFocus()) {
                    ViewCompat.getWindowInsetsController(input)
                        ?.show(WindowInsetsCompat.Type.ime())
                }
            }
        } else {
            ViewCompat.getWindowInsetsController(input)?.hide(WindowInsetsCompat.Type.ime())
            input.clearFocus()
        }
    }

    /**
     * Sets the history height to 32 dp while rows is empty, 64 dp in landscape, and 104 dp
     * otherwise. render() calls it after each rebuild, and so does opening the viewer composer.
     */
    fun resizeHistory() {
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        scroll.layoutParams = scroll.layoutParams.apply {
            height = dp(when {
                rows.childCount == 0 -> 32
                landscape -> 64
                else -> 104
            })
        }
    }

    /**
     * Stops the poll loop and any in-flight requests, then closes the channel so later refresh()
     * calls do nothing.
     */
    fun dispose() { job.cancel(); updates.close() }

    private suspend fun read() {
        try {
            // error() throws, and the catch below treats a malformed response like any other
            // failed read.
            val root = api.request("$path/feed").json as? JSONObject
                ?: error("直播互动响应格式错误")
            // Accepts the payload either wrapped under "data" or at the top level.
            val values = root.optJSONObject("data") ?: root
            val questions = values.optJSONArray("questions") ?: JSONArray()
            mutedViewers = values.optJSONArray("mutedViewers") ?: JSONArray()
            muteList.visibility = if (messageControls && host && mutedViewers.length() > 0) VISIBLE else GONE
            // Hosts are never treated as muted; for viewers a missing flag reads as false.
            setMuted(if (host) false else values.optBoolean("muted"))
            val nextSignature = questions.toString()
            // Mute state above is updated on every poll, even when the questions have not changed.
            if (signature == nextSignature) return
            updateDanmaku(buildMap {
                for (index in 0 until questions.length()) {
                    val item = questions.optJSONObject(index) ?: continue
                    if (item.optBoolean("roomVisible") && !item.isNull("danmakuAt")) {
                        put(
                            item.optLong("id"),
                            item.optString("danmakuAt") to
                                "${item.optString("displayName").ifBlank { "观众" }}　${item.optString("text")}",
                        )
                    }
                }
            })
            render(questions)
            // Set only after render() returns, so a throw during rendering leaves the old
            // signature and the next poll tries again.
            signature = nextSignature
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A read error is shown only when nothing has ever rendered; later failures leave the
            // last good list in place.
            if (signature == null && rows.childCount == 0) {
                rows.addView(label(error.message ?: "读取互动失败"))
            }
        }
    }

    private fun render(questions: JSONArray) {
        // True when content extends below the visible area; in that case the automatic scroll to
        // the bottom at the end is skipped.
        val keepBottom = scroll.canScrollVertically(1)
        rows.removeAllViews()
        if (questions.length() == 0) rows.addView(label("暂时没有提问"))
        // Walks the array from last to first, so its last element is shown at the top.
        for (index in questions.length() - 1 downTo 0) {
            val item = questions.optJSONObject(index) ?: continue
            val name = item.optString("displayName").ifBlank { "观众" }
            val text = item.optString("text")
            val id = item.optLong("id")
            // The isNull check is needed because org.json's optString turns a JSON null into the
            // text "null".
            val answer = if (item.isNull("answer")) "" else item.optString("answer")
            rows.addView(LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(0, dp(5), 0, dp(5))
                val message = label("$name　$text")
                if (host && messageControls) message.setOnClickListener { openActions(message, item) }
                addView(message)
                if (!item.optBoolean("roomVisible")) addView(label("仅本人和主播可见"))
                if (!item.isNull("danmakuAt")) addView(label("弹幕"))
                if (answer.isNotBlank()) {
                    addView(label("主播回复　$answer").apply {
                        typeface = Typeface.DEFAULT_BOLD
                        setPadding(dp(8), dp(3), 0, 0)
                    })
                } else if (host && (messageControls || item.optBoolean("roomVisible"))) {
                    addView(button("回复") {
                        // Taps are ignored while send is disabled, so a send in flight keeps its
                        // selectedId.
                        if (!send.isEnabled) return@button
                        selectedId = id
                        target.text = "回复 $name　$text"
                        showStatus("")
                        composer.visibility = VISIBLE
                        input.requestFocus()
                    }.apply {
                        contentDescription = "回复 $name 的提问"
                    }, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(42)))
                }
            })
        }
        resizeHistory()
        if (!keepBottom && (host || viewerComposerOpen)) scroll.post { scroll.scrollTo(0, rows.bottom) }
    }

    private fun showModes() {
        val popup = PopupMenu(context, modeButton)
        // Each menu item id is the entry's index, which the click handler uses to look the entry
        // up again.
        NativeLiveMessageMode.entries.forEachIndexed { index, value ->
            popup.menu.add(0, index, index, value.label).isChecked = mode == value
        }
        popup.menu.setGroupCheckable(0, true, true)
        popup.setOnMenuItemClickListener { item ->
            mode = NativeLiveMessageMode.entries[item.itemId]
            modeButton.text = mode.label
            openComposer.text = mode.label
            input.hint = mode.prompt
            input.contentDescription = input.hint
            true
        }
        popup.show()
    }

    private fun openActions(anchor: TextView, item: JSONObject) {
        val canDanmaku = item.optBoolean("roomVisible")
        // Item ids are indexes into this list, which map a menu choice back to its action key. The
        // danmaku toggle appears only for room-visible items, and mute flips according to
        // authorMuted.
        val actions = buildList {
            if (canDanmaku) add(
                if (item.isNull("danmakuAt")) "show-danmaku" to "发为弹幕"
                else "hide-danmaku" to "关闭这条弹幕",
            )
            add("recall" to "撤回")
            add(if (item.optBoolean("authorMuted")) "unmute" to "解除禁言" else "mute" to "禁言")
        }
        val popup = PopupMenu(context, anchor)
        actions.forEachIndexed { index, pair -> popup.menu.add(0, index, index, pair.second) }
        popup.setOnMenuItemClickListener { option ->
            moderate(item.optLong("id"), actions[option.itemId].first)
            true
        }
        popup.show()
    }

    private fun showMuteList() {
        val popup = PopupMenu(context, muteList)
        val viewers = mutedViewers
        for (index in 0 until viewers.length()) {
            val item = viewers.optJSONObject(index) ?: continue
            popup.menu.add(0, index, index, "解除 ${item.optString("displayName").ifBlank { "观众" }} 的禁言")
        }
        popup.setOnMenuItemClickListener { option ->
            viewers.optJSONObject(option.itemId)?.let {
                // Unmuting is sent to the moderate endpoint of the question id stored on the muted
                // entry.
                moderate(it.optLong("questionId"), "unmute")
            }
            true
        }
        popup.show()
    }

    /**
     * Success clears the status and triggers a refresh; failure shows the server message or a
     * fallback. Controls stay enabled while the request runs.
     */
    private fun moderate(id: Long, action: String) {
        scope.launch {
            try {
                api.request("$path/$id/moderate", "POST", JSONObject().put("action", action))
                showStatus("")
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showStatus(error.message ?: "操作失败")
            }
        }
    }

    private fun setMuted(value: Boolean) {
        // The status changes only when the muted state flips, so regular polls do not wipe other
        // messages.
        if (muted != value) showStatus(if (value) "你已被主播禁言，仍可观看直播" else "")
        muted = value
        // Controls are enabled only when the user is neither muted nor sending; submit() calls
        // setMuted(muted) after changing sending so this one rule applies.
        send.isEnabled = !value && !sending
        input.isEnabled = !value && !sending
        modeButton.isEnabled = !value && !sending
    }

    private fun submit() {
        // Blocks double submits while a request is in flight.
        if (muted || sending) return
        val text = input.text.toString().trim()
        if (text.isEmpty()) {
            input.error = if (host) "请先填写回复" else "请先输入问题"
            return
        }
        // A host with no selected question returns here before sending is set, so no state
        // changes.
        val requestPath = if (host) {
            "$path/${selectedId ?: return}/reply"
        } else {
            "$path/feed"
        }
        sending = true
        setMuted(muted)
        cancel.isEnabled = false
        input.isEnabled = false
        showStatus("")
        scope.launch {
            try {
                api.request(requestPath, "POST", JSONObject().put("text", text).apply {
                    if (!host && messageControls) put("mode", mode.key)
                })
                // Input is cleared only on success, so after a failure the text stays in place for
                // a retry.
                input.text.clear()
                if (host) {
                    selectedId = null
                    composer.visibility = GONE
                    showStatus("回复已发送")
                } else {
                    setViewerComposerOpen(false)
                }
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showStatus(error.message ?: "发送失败，请重试")
            } finally {
                // Runs on success, failure and cancellation alike, so controls are never left
                // disabled.
                sending = false
                setMuted(muted)
                cancel.isEnabled = true
            }
        }
    }

    private fun showStatus(message: String) {
        status.text = message
        // For a viewer with the composer closed the text is kept but hidden; opening the composer
        // reveals it.
        status.visibility = if (message.isNotBlank() && (host || viewerComposerOpen)) VISIBLE else GONE
    }

    private fun label(value: String) = TextView(context).apply {
        text = value
        textSize = 14f
        appTextColor { AppColors.text }
    }

    private fun button(value: String, action: () -> Unit) = Button(context).apply {
        appControlTheme()
        isAllCaps = false
        minimumWidth = 0
        minWidth = 0
        setPadding(dp(7), 0, dp(7), 0)
        text = value
        setOnClickListener { action() }
    }

    /**
     * Rounds to the nearest pixel: 44 dp at density 2.625 is 115.5, plus 0.5 gives 116.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
