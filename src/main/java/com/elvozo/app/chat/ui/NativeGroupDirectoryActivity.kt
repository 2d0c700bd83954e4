/*
 * Looks up a chat group by its number, shows the result with enter, apply or refresh actions, and
 * submits join requests. Each lookup records a RequestMark holding the generation counter, the
 * signed-in user id, the token and the number. An async reply is shown only while all of these
 * still match the screen, so edits, pausing or an account switch discard late replies. onResume
 * clears the input when the account changed and reruns a lookup for a valid number. While a join
 * request is pending, the writing flag locks the input and the buttons.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApiException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Native group lookup by group number; joining needs review by the group owner or an admin. */
class NativeGroupDirectoryActivity : Activity() {
    private lateinit var content: LinearLayout
    private lateinit var numberInput: EditText
    private lateinit var searchButton: Button
    /**
     * Main.immediate keeps coroutine bodies on the main thread so they can touch views.
     * SupervisorJob keeps one failed launch from cancelling the others. onDestroy cancels the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * True only between onResume and onPause; lookup and current() refuse to act while it is
     * false.
     */
    private var active = false
    /**
     * Set while a join request is in flight; lookup and the text watcher ignore input while it is
     * set.
     */
    private var writing = false
    /**
     * Bumped on every edit, pause, account change and lookup; a request whose stored generation
     * differs from this is stale.
     */
    private var generation = 0L
    /**
     * The group last rendered; card buttons compare against it so a tap on an outdated card does
     * nothing.
     */
    private var result: NativeDirectoryGroup? = null
    private var loadJob: Job? = null
    /**
     * The account seen at the last resume, compared against AuthStore to detect sign-out or an
     * account switch.
     */
    private var ownerId = 0L
    private var ownerToken: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ChatGraph.ensure(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFF3F6F4.toInt()) }
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(button("返回") { finish() }, LinearLayout.LayoutParams(dp(64), dp(48)))
            addView(label("按群号找群", 17f), LinearLayout.LayoutParams(0, dp(48), 1f))
        }
        root.addView(header)
        val input = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(8))
            numberInput = EditText(this@NativeGroupDirectoryActivity).apply {
                hint = "输入5至8位群号"
                contentDescription = "群号"
                textSize = 17f
                inputType = InputType.TYPE_CLASS_NUMBER
                setSingleLine(true)
                // Caps input at eight characters, the longest accepted group number.
                filters = arrayOf(InputFilter.LengthFilter(8))
                imeOptions = EditorInfo.IME_ACTION_SEARCH
                // The keyboard's search action runs a lookup; returning true consumes the event.
                setOnEditorActionListener { _, id, _ ->
                    if (id == EditorInfo.IME_ACTION_SEARCH) {
                        lookup(); true
                    } else false
                }
            }
            searchButton = button("查找") { lookup() }
            addView(numberInput, LinearLayout.LayoutParams(0, dp(48), 1f))
            addView(searchButton, LinearLayout.LayoutParams(dp(76), dp(48)))
        }
        root.addView(input)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(12))
        }
        root.addView(
            ScrollView(this).apply {
                isFillViewport = true
                addView(content)
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        // Any edit invalidates the shown result: it bumps generation, cancels the load, re-enables
        // search and shows the hint. Programmatic setText calls from onResume and lookup also pass
        // through here.
        numberInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                if (writing) return
                generation += 1
                loadJob?.cancel()
                result = null
                searchButton.isEnabled = true
                hint()
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        // Pads the header for the status bar, and pads the bottom by the larger of the navigation
        // bar and the keyboard, so the input stays visible.
        root.setOnApplyWindowInsetsListener { _, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            val ime = insets.getInsets(WindowInsets.Type.ime())
            header.setPadding(bars.left, bars.top, bars.right, 0)
            root.setPadding(0, 0, 0, maxOf(bars.bottom, ime.bottom))
            insets
        }
        setContentView(root)
        hint()
    }

    override fun onResume() {
        super.onResume()
        active = true
        ChatGraph.onActivityResumed()
        val currentUser = AuthStore.userId()
        val currentToken = AuthStore.token()
        // When the account changed, the input is cleared. The resulting setText fires the watcher,
        // which bumps generation again and shows the hint.
        if (ownerId != currentUser || ownerToken != currentToken) {
            ownerId = currentUser
            ownerToken = currentToken
            generation += 1
            result = null
            numberInput.setText("")
        }
        // Reapplies the enabled state, because the watcher may have re-enabled search while a join
        // request is still pending.
        setWriting(writing)
        if (!writing) {
            val value = numberInput.text.toString().trim()
            // For example, "12345" reruns the lookup so the result is fresh after resuming, while
            // "1234" only shows the hint.
            if (Regex("[0-9]{5,8}").matches(value)) {
                lookup()
                return
            }
        }
        hint()
    }

    override fun onPause() {
        active = false
        // Invalidates any in-flight lookup and drops the card, so nothing stale renders while
        // paused.
        generation += 1
        loadJob?.cancel()
        result = null
        content.removeAllViews()
        ChatGraph.onActivityPaused()
        super.onPause()
    }
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun hint() {
        content.removeAllViews()
        content.addView(label("输入完整群号查找，入群需群主或管理员审核。"))
    }
    private fun error(message: String) {
        result = null
        content.removeAllViews()
        content.addView(label(message))
    }

    private fun setWriting(value: Boolean) {
        writing = value
        numberInput.isEnabled = !value
        searchButton.isEnabled = !value
    }

    /**
     * Validates the number, shows parse errors on the field and requires a login before starting.
     * The finally block re-enables search only for a still-current request. If the generation
     * still matches but the account changed mid-request, it clears the input and reports the
     * change. If the generation moved on, a newer action owns the screen and nothing is done.
     */
    private fun lookup() {
        if (!active || writing) return
        val value = try {
            NativeGroupDirectoryData.number(numberInput.text.toString())
        } catch (error: IllegalArgumentException) {
            numberInput.error = error.message; return
        }
        if (AuthStore.userId() <= 0L || AuthStore.token().isNullOrBlank()) {
            error("请先登录后查找群号"); return
        }
        loadJob?.cancel()
        // Pre-increment, so the request carries the new value; generation 3 becomes 4 for both.
        val token = ++generation
        val request = RequestMark(token, AuthStore.userId(), AuthStore.token(), value)
        result = null
        content.removeAllViews()
        content.addView(label("正在查找…"))
        searchButton.isEnabled = false
        loadJob = scope.launch {
            try {
                val group = ChatGraph.api.groupDirectory(value)
                if (current(request)) render(group, request)
            } catch (error: CancellationException) {
                // Rethrown so cancellation is not reported as a lookup failure.
                throw error
            } catch (error: Exception) {
                if (current(request)) error(error.message ?: "查找失败，请重试")
            } finally {
                if (current(request)) searchButton.isEnabled = true
                else if (active && generation == request.generation) {
                    if (!sameAccount(request)) {
                        generation += 1
                        result = null
                        // This setText triggers the watcher, which shows the hint; the error()
                        // call below then replaces it with the message.
                        numberInput.setText("")
                        error("登录身份已改变，请重新查找")
                        searchButton.isEnabled = !writing
                    }
                }
            }
        }
    }

    /**
     * A reply counts only if the screen is active, the generation and account are unchanged, and
     * the trimmed input still equals the number that was requested.
     */
    private fun current(request: RequestMark) = active && request.generation == generation &&
        sameAccount(request) && numberInput.text.toString().trim() == request.number

    private fun sameAccount(request: RequestMark) = AuthStore.userId() == request.userId && AuthStore.token() == request.token

    /**
     * Stores the row as result. Each card button rechecks current(request), result == row and
     * !writing before acting.
     */
    private fun render(row: NativeDirectoryGroup, request: RequestMark) {
        result = row
        content.removeAllViews()
        content.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                setPadding(dp(4), dp(6), dp(4), dp(10))
                addView(label(row.title, 18f))
                addView(label("群号 ${row.groupNumber}"))
                addView(label(row.statusMessage))
                if (row.canEnter) addView(button("进入群聊") {
                    if (current(request) && result == row && !writing) {
                        // Opens the chat, then refreshes the conversation list in the background
                        // on this screen's scope.
                        startActivity(ChatActivity.intent(this@NativeGroupDirectoryActivity, row.conversationId!!)); scope.launch { ChatGraph.repo.refreshConversations() }
                    }
                })
                else if (row.canApply) addView(button(if (row.joinStatus == "rejected") "重新申请入群" else "申请入群") { if (current(request) && result == row && !writing) apply(row, request) })
                // While the request awaits review, this button reruns the lookup to fetch the
                // updated status.
                if (row.joinStatus == "pending") addView(button("刷新审核状态") { lookup() })
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
    }

    /**
     * Locks the UI and submits the join request. On success it renders the returned group. HTTP
     * 409 sets sameNumber so the group is looked up again. Other failures leave the outcome
     * unconfirmed. The finally block always unlocks the UI, then either reports an account change
     * or reruns the lookup when the state may have moved (409, or a pause bumped generation).
     */
    private fun apply(row: NativeDirectoryGroup, request: RequestMark) {
        if (!row.canApply || !current(request)) return
        setWriting(true)
        content.removeAllViews()
        content.addView(label("正在提交入群申请…"))
        scope.launch {
            var sameNumber = false
            try {
                val group = ChatGraph.api.requestGroupDirectoryJoin(row.groupNumber)
                if (current(request)) render(group, request)
            } catch (error: CancellationException) {
                throw error
            } catch (error: ChatApiException) {
                sameNumber = error.http == 409
                if (current(request)) error(error.message ?: "入群申请失败，请重新查找")
            } catch (error: Exception) {
                if (current(request)) error("申请结果未确认，请重新查找群号核对")
            } finally {
                setWriting(false)
                if (active && !sameAccount(request)) {
                    generation += 1
                    error("登录身份已改变，请重新查找")
                } else if (active && (sameNumber || generation != request.generation) && sameAccount(request)) lookup()
            }
        }
    }

    /**
     * A snapshot of what a request was made for; current() and sameAccount() compare it against
     * live state.
     */
    private data class RequestMark(
        val generation: Long,
        val userId: Long,
        val token: String?,
        val number: String,
    )

    private fun label(value: String, sp: Float = 14f) = TextView(this).apply {
        text = value; textSize = sp; setTextColor(0xFF253B34.toInt()); setPadding(dp(12), dp(10), dp(12), dp(10))
    }

    private fun button(value: String, action: () -> Unit) = Button(this).apply {
        text = value; textSize = 14f; isAllCaps = false; minHeight = dp(44); setOnClickListener { action() }
    }

    /**
     * Converts dp to pixels by delegating to ChatUi.dp.
     */
    private fun dp(value: Int) = ChatUi.dp(value)

    companion object {
        fun intent(context: Context) = Intent(context, NativeGroupDirectoryActivity::class.java)
    }
}
