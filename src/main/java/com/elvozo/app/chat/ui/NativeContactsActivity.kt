/*
 * Builds a contacts screen in which every page (friend list, incoming requests, friend search,
 * broadcast selection and compose, reminder settings, account profile) is drawn in code into one
 * scrolling column. The launch extra picks a start page. navigate() switches currentTab and calls
 * render(), which clears the column, sets the title and heading, and hands off to one page
 * renderer. Friend data lives in the social JSON: load() fetches it, and it is fetched again after
 * each friend request action. Pages that need other server data fetch it in pageJob, and render()
 * cancels that job so a late reply never lands on a different page. Detail and edit views open as
 * bottom-sheet dialogs from sheet(), and the page, search text, draft and selection survive
 * recreation through the saved instance state.
 */
package com.elvozo.app.chat.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.OperatingChatSession
import com.elvozo.app.chat.OperatingChatSessions
import com.elvozo.app.chat.net.OperatingIdentity
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appTextColor
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps all screen state in fields shared by the page renderers. Every coroutine launched here
 * starts on the main thread, so these fields are read and written there.
 */
class NativeContactsActivity : Activity() {
    /**
     * Resolved lazily on first access. In onCreate, ChatGraph.ensure runs before the first use of
     * this property.
     */
    internal val graph: OperatingChatSession by lazy { OperatingChatSessions.forActivity(this) }
    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs. Main.immediate runs a
     * launched block at once when the caller is already on the main thread. onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Server snapshot read for its "friends" and "incomingRequests" arrays. It is replaced
     * wholesale by load(), decideRequest and requestFriend before they redraw.
     */
    internal var social = JSONObject()
    internal var profile = JSONObject()
    /**
     * The one page-level request allowed at a time. load(), render() and the add-page search
     * cancel it before starting anything new.
     */
    private var pageJob: Job? = null
    /**
     * Page key the renderers switch on. Unknown keys fall through to the friend list in render().
     */
    internal var currentTab = "friends"
    /**
     * Only ever "friends", "settings" or "account". It decides where back navigation ends and
     * which title render() shows.
     */
    private var startPage = "friends"
    /**
     * Trimmed text of the friend search box. It filters the list and is saved across recreation.
     */
    private var query = ""
    /**
     * Insertion-ordered set of friend ids chosen for a broadcast. The checkbox listener keeps it
     * at no more than 100 entries.
     */
    internal val selectedIds = linkedSetOf<Long>()
    /**
     * Untrimmed compose text, updated on every keystroke so it survives page switches and
     * recreation.
     */
    internal var broadcastDraft = ""

    private lateinit var content: LinearLayout
    internal lateinit var scroll: ScrollView
    private lateinit var title: TextView
    private lateinit var addAction: View
    private lateinit var searchResults: LinearLayout
    /**
     * Set when a broadcast confirm is tapped, so repeated taps are ignored.
     */
    internal var sending = false

    /**
     * Every activity started from this screen, including the member profile, is passed through
     * OperatingIdentity.inherit first.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(OperatingIdentity.inherit(this, intent))
    }
    private fun dp(value: Int) = ChatUi.dp(value)
    private fun displayName(p: JSONObject) = ContactsStyle.name(p)
    /**
     * Skips array entries that are not objects, then sorts by category and, within a category, by
     * display name. An empty category sorts before "A".
     */
    private fun friends(): List<JSONObject> =
        (social.optJSONArray("friends") ?: JSONArray()).let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        }.sortedWith(compareBy<JSONObject> { it.optString("category") }.thenBy(::displayName))

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Must come before graph is first used, which happens in the launches below.
        ChatGraph.ensure(this)
        // Any other extra value, including a missing one or "requests", falls back to "friends".
        startPage = intent.getStringExtra("contacts_page")
            .takeIf { it == "settings" || it == "account" } ?: "friends"
        // After recreation the saved page wins over the launch page, so a user on the compose page
        // returns there.
        currentTab = state?.getString("page") ?: startPage
        query = state?.getString("query").orEmpty()
        broadcastDraft = state?.getString("draft").orEmpty()
        state?.getLongArray("selected")?.let { selectedIds += it.toList() }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor { AppColors.panel }
        }
        val top = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            appBackgroundColor { AppColors.panel }
            addView(
                FrameLayout(this@NativeContactsActivity).apply {
                    contentDescription = "返回"
                    ContactsStyle.press(this)
                    addView(
                        ProfileGlyph(this@NativeContactsActivity, "back") { ContactsStyle.teal },
                        FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER)
                    )
                    setOnClickListener { goBack() }
                },
                LinearLayout.LayoutParams(dp(52), dp(52))
            )
            addView(
                label("聊天", 16).apply {
                    appTextColor { ContactsStyle.teal }
                    gravity = Gravity.CENTER_VERTICAL
                    this@NativeContactsActivity.title = this
                },
                LinearLayout.LayoutParams(0, dp(52), 1f)
            )
            addView(
                FrameLayout(this@NativeContactsActivity).apply {
                    contentDescription = "添加好友"
                    ContactsStyle.press(this)
                    addView(
                        ProfileGlyph(this@NativeContactsActivity, "plus") { ContactsStyle.teal },
                        FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER)
                    )
                    setOnClickListener { navigate("add") }
                    this@NativeContactsActivity.addAction = this
                },
                LinearLayout.LayoutParams(dp(52), dp(52))
            )
        }
        root.addView(top)

        // Focusable in touch mode so navigate() can pull focus off an edit field when switching
        // pages.
        content = column().apply {
            setPadding(dp(22), dp(8), dp(22), dp(28))
            isFocusableInTouchMode = true
        }
        scroll = ScrollView(this).apply {
            addView(content)
            isFillViewport = true
            clipToPadding = false
        }
        // Zero height with weight 1 makes the scroll view take all height left under the top bar.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // Bottom padding takes the larger of the navigation bar and the keyboard. With a 48px bar
        // and a 300px keyboard it is 300, so input fields stay above the keyboard.
        root.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            val ime = insets.getInsets(WindowInsets.Type.ime())
            v.setPadding(bars.left, bars.top, bars.right, max(bars.bottom, ime.bottom))
            insets
        }
        // Fixed white system bars, paired with the light-bar flags so their icons are drawn dark.
        window.statusBarColor = android.graphics.Color.WHITE
        window.navigationBarColor = android.graphics.Color.WHITE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        // Account start fetches the profile before the first render. Settings renders at once
        // because renderSettings loads its own data. Friends start goes through load() for the
        // social snapshot.
        if (startPage == "account") scope.launch {
            try {
                profile = graph.api.getAccountProfile().getJSONObject("user")
                render()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                content.addView(label(e.message ?: "账号加载失败", 14))
                content.addView(button("重新加载") { recreate() })
            }
        } else if (startPage == "settings") render() else load()
    }

    /**
     * Friend changes reach this screen while it is started (OnStartEventCollector redraws the
     * friends tab on an automatic one).
     */
    private var eventsJob: Job? = null

    /**
     * Friend events are collected only between onStart and onStop; each start launches a new
     * collector job.
     */
    override fun onStart() {
        super.onStart()
        eventsJob = scope.launch { graph.repo.events.collect(OnStartEventCollector(this@NativeContactsActivity)) }
    }

    override fun onStop() {
        eventsJob?.cancel()
        super.onStop()
    }

    override fun onDestroy() {
        // Cancels every job still running in scope, including page loads and avatar downloads.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Keys must match the ones read back in onCreate.
     */
    override fun onSaveInstanceState(out: Bundle) {
        out.putString("page", currentTab)
        out.putString("query", query)
        out.putString("draft", broadcastDraft)
        out.putLongArray("selected", selectedIds.toLongArray())
        super.onSaveInstanceState(out)
    }

    @Suppress("DEPRECATION")
    @Deprecated("Activity back dispatch")
    override fun onBackPressed() = goBack()

    /**
     * Back closes the screen only on the start page. Account returns to settings, compose returns
     * to broadcast, and every other page returns to the start page. Starting on friends, compose
     * goes back to broadcast, broadcast goes back to friends, and friends finishes.
     */
    private fun goBack() {
        if (currentTab == startPage) finish()
        else if (currentTab == "account") navigate("settings")
        else if (currentTab == "compose") navigate("broadcast")
        else navigate(startPage)
    }

    /**
     * Hides the keyboard before the fields it belongs to are removed. It then redraws, scrolls to
     * the top, moves focus to the column and plays the enter animation.
     */
    internal fun navigate(page: String) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(content.windowToken, 0)
        currentTab = page
        render()
        scroll.scrollTo(0, 0)
        content.requestFocus()
        ContactsStyle.enter(content, true)
    }

    /**
     * Shows a loading label, then replaces it with the full page, or with an error and a retry
     * button that calls load() again.
     */
    private fun load() {
        content.removeAllViews()
        content.addView(label("正在读取通讯录…", 14))
        pageJob?.cancel()
        pageJob = scope.launch {
            try {
                social = graph.api.getSocial()
                render()
                ContactsStyle.enter(content)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                content.removeAllViews()
                content.addView(label(e.message ?: "通讯录读取失败", 14))
                content.addView(button("重新加载") { load() })
            }
        }
    }

    /**
     * Cancelling pageJob first stops a reply from a previous page from appending views to this
     * one.
     */
    internal fun render() {
        pageJob?.cancel()
        content.removeAllViews()
        val account = startPage == "account"
        // An account start always shows the account title. Otherwise the friends tab has its own
        // title, and the other tabs are titled by whether the screen started on settings.
        title.text = when {
            account -> "账号与安全"
            currentTab == "friends" -> "聊天"
            startPage != "settings" -> "通讯录"
            else -> "我的"
        }
        // INVISIBLE rather than GONE keeps the button's 52dp slot, so the title does not shift
        // between pages.
        addAction.visibility = if (currentTab == "friends") View.VISIBLE else View.INVISIBLE
        val heading = when (currentTab) {
            "requests" -> "新的朋友"
            "add" -> "添加好友"
            "broadcast" -> "选择好友"
            "compose" -> "编辑消息"
            "settings" -> "提醒设置"
            "account" -> "账号与手机号"
            else -> "通讯录"
        }
        content.addView(
            ContactsStyle.text(this, heading, 32, weight = 700),
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(8)
                bottomMargin = dp(24)
            }
        )
        when (currentTab) {
            "requests" -> renderRequests()
            "add" -> renderAdd()
            "settings" -> renderSettings()
            "account" -> {
                pageJob = scope.launch {
                    try {
                        // optJSONObject turns a reply without "user" into an empty profile instead
                        // of an error.
                        profile = graph.api.getAccountProfile().optJSONObject("user") ?: JSONObject()
                        renderProfile()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        content.addView(label(e.message ?: "读取账号失败", 14))
                    }
                }
            }
            "broadcast" -> renderBroadcast()
            "compose" -> renderCompose()
            else -> renderFriends()
        }
    }

    /**
     * Builds the search bar, the shortcut rows and an empty list. Only the list is rebuilt as the
     * user types, so the search field keeps focus.
     */
    private fun renderFriends() {
        val search = ContactsStyle.input(this, "搜索好友或备注").apply {
            isSingleLine = true
            setText(query)
            contentDescription = "搜索好友或备注"
        }
        val searchBar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            appBackground { ProfileStyle.shape(ContactsStyle.field, 13) }
            addView(search, LinearLayout.LayoutParams(0, -2, 1f).apply {
                // Clears the field's own background so the bar's rounded shape shows behind both
                // the field and the clear button.
                search.appBackground { null }
            })
            val clear = ContactsStyle.text(this.context, "×", 24, { ContactsStyle.muted })
                .apply {
                    contentDescription = "清空搜索"
                    gravity = Gravity.CENTER
                    ContactsStyle.press(this, { ContactsStyle.field })
                }
            addView(clear, LinearLayout.LayoutParams(dp(44), dp(48)))
            clear.setOnClickListener { search.setText("") }
            content.addView(this)
        }
        val shortcuts = column().apply {
            setPadding(0, dp(16), 0, dp(10))
            // A missing array counts as zero, and zero passes an empty badge, which shortcut()
            // does not draw.
            val count = social.optJSONArray("incomingRequests")?.length() ?: 0
            addView(shortcut("新的朋友", "plus", if (count > 0) count.toString() else "") { navigate("requests") })
            addView(divider())
            addView(shortcut("群发消息", "chat") { navigate("broadcast") })
        }
        content.addView(shortcuts)
        val list = column()
        content.addView(list)
        // Index 1 is the clear button, because the search field was added to the bar first.
        val clear = searchBar.getChildAt(1)
        // The watcher is added after setText(query), so restoring the saved text does not trigger
        // a redraw. The explicit drawFriends call below handles the first draw.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                query = s.toString().trim()
                drawFriends(list, shortcuts, clear)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        drawFriends(list, shortcuts, clear)
    }

    /**
     * Shortcuts hide and the clear button shows whenever a query is present. The list is filtered
     * through ContactsStyle.matches and redrawn from scratch.
     */
    private fun drawFriends(list: LinearLayout, shortcuts: LinearLayout, clear: View) {
        list.removeAllViews()
        shortcuts.visibility = if (query.isEmpty()) View.VISIBLE else View.GONE
        clear.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
        val visible = friends().filter { ContactsStyle.matches(it, query) }
        list.addView(
            label("${if (query.isEmpty()) "我的好友 · " else "搜索结果 · "}${visible.size}", 14).apply {
                appTextColor { ContactsStyle.muted }
                setPadding(0, dp(20), 0, dp(12))
            }
        )
        if (visible.isEmpty()) list.addView(
            label(if (query.isEmpty()) "暂无好友，点右上角添加好友" else "没有找到好友，试试其他名字或备注", 15)
        )
        // A section header is added whenever a row's letter differs from the row before it.
        // Letters A, A, B give headers A and B.
        var letter = ""
        visible.forEach { p ->
            val key = ContactsStyle.letter(p)
            if (key != letter) {
                list.addView(label(key, 13).apply { appTextColor { ContactsStyle.muted }; setPadding(dp(4), dp(16), 0, dp(4)) })
                letter = key
            }
            list.addView(personRow(p).apply {
                addView(
                    ProfileGlyph(this@NativeContactsActivity, "next") { ContactsStyle.muted },
                    LinearLayout.LayoutParams(dp(17), dp(17))
                )
                ContactsStyle.press(this)
                setOnClickListener { showFriend(p) }
            })
            list.addView(divider(dp(60)))
        }
    }

    /**
     * Each request row gets accept and reject buttons; both pass the whole request object to
     * decideRequest.
     */
    private fun renderRequests() {
        val requests = social.optJSONArray("incomingRequests") ?: JSONArray()
        if (requests.length() == 0) content.addView(label("暂无新的好友申请", 14))
        for (i in 0 until requests.length()) {
            val p = requests.optJSONObject(i) ?: continue
            content.addView(personRow(p).apply {
                addView(button("接受") { decideRequest(p, true) })
                addView(button("拒绝") { decideRequest(p, false) })
            })
            content.addView(divider(dp(60)))
        }
    }

    private fun renderAdd() {
        // This local field shadows the query property, so the add page never changes the
        // friend-list filter.
        val query = ContactsStyle.input(this, "星桥号 / 手机号").apply { isSingleLine = true }
        content.addView(query, LinearLayout.LayoutParams(-1, -2))
        content.addView(button("搜索好友") {
            val keyword = query.text.toString().trim()
            // Keywords shorter than two characters after trimming are rejected before any request
            // is sent.
            if (keyword.length < 2) {
                toast("请输入至少2位关键词")
                return@button
            }
            // A new search cancels the previous one, so results from an older keyword cannot
            // overwrite newer ones.
            pageJob?.cancel()
            searchResults.removeAllViews()
            searchResults.addView(label("正在查找…", 14))
            pageJob = scope.launch {
                try {
                    renderSearch(graph.api.searchSocial(keyword))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    toast(e.message ?: "搜索失败")
                }
            }
        })
        content.addView(label("手机号仅用于精确匹配，不会向其他用户展示。", 12))
        // Assigned after the search button is created, but before any click can reach the button's
        // handler.
        searchResults = column()
        content.addView(searchResults)
    }

    private fun renderSearch(arr: JSONArray) {
        searchResults.removeAllViews()
        if (arr.length() == 0) {
            searchResults.addView(label("没有找到用户", 14))
            return
        }
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            searchResults.addView(personRow(p).apply {
                // "none" offers a request button and "accepted" shows a label. Any other status,
                // including a missing one, is shown as pending.
                when (p.optString("friendshipStatus")) {
                    "none" -> addView(button("申请好友") { requestFriend(p.optLong("id")) })
                    "accepted" -> addView(label("已是好友", 12))
                    else -> addView(label("申请处理中", 12))
                }
            })
        }
    }

    private fun renderProfile() {
        val name = EditText(this).apply { hint = "星桥号"; setText(profile.optString("elvozoId")); isSingleLine = true }
        val password = EditText(this).apply { hint = "修改星桥号时输入密码"; inputType = 0x81; isSingleLine = true }
        val phone = EditText(this).apply { hint = "新手机号"; inputType = InputType.TYPE_CLASS_NUMBER; isSingleLine = true }
        val code = EditText(this).apply { hint = "短信验证码"; inputType = InputType.TYPE_CLASS_NUMBER; isSingleLine = true }
        val phonePassword = EditText(this).apply { hint = "当前密码"; inputType = 0x81; isSingleLine = true }
        content.addView(label("账号与手机号设置", 16))
        content.addView(name)
        content.addView(password)
        // The save actions redraw the page afterwards. The code request below does not redraw, so
        // the typed phone number stays in place.
        content.addView(button("修改星桥号") { scope.launch { saveElvozoId(name, password); render() } })
        content.addView(label("修改手机号", 14)); content.addView(phone); content.addView(code); content.addView(phonePassword)
        content.addView(button("获取验证码") { scope.launch { sendPhoneCode(phone, code) } })
        content.addView(button("修改手机号") { scope.launch { changePhoneNumber(phone, code, phonePassword); render() } })
    }

    private fun renderBroadcast() {
        val current = friends()
        // Drops ids of people who are no longer friends before the count is shown.
        selectedIds.retainAll(current.map { it.optLong("id") }.toSet())
        val next = ContactsStyle.action(this, "下一步（${selectedIds.size}）", true) { navigate("compose") }
        content.addView(label("消息将分别发送，最多选择 100 位好友", 14))
        if (current.isEmpty()) content.addView(label("暂无可选择的好友", 16))
        current.forEach { p ->
            val id = p.optLong("id")
            content.addView(personRow(p).apply {
                val check = CheckBox(this@NativeContactsActivity).apply {
                    contentDescription = "选择${displayName(p)}"
                    isChecked = id in selectedIds
                    buttonTintList = ColorStateList.valueOf(ContactsStyle.teal)
                    minimumWidth = dp(48)
                    minimumHeight = dp(48)
                }
                check.setOnCheckedChangeListener { _, checked ->
                    if (checked && selectedIds.size >= 100 && id !in selectedIds) {
                        check.isChecked = false
                        toast("最多选择100位好友")
                        return@setOnCheckedChangeListener
                    }
                    if (checked) selectedIds += id else selectedIds -= id
                    updateNext(next)
                }
                addView(check)
                ContactsStyle.press(this)
                // A tap on the row toggles the box, so it goes through the same listener and cap.
                setOnClickListener { check.toggle() }
            })
            content.addView(divider(dp(60)))
        }
        content.addView(next, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(24) })
        updateNext(next)
    }

    /**
     * The next button stays disabled and faded at 0.4 alpha while nothing is selected.
     */
    private fun updateNext(next: TextView) {
        next.text = "下一步（${selectedIds.size}）"
        next.isEnabled = selectedIds.isNotEmpty()
        next.alpha = if (next.isEnabled) 1f else 0.4f
    }

    /**
     * Recipient names come from the current friend list. A selected id with no matching friend is
     * counted in the header but not named.
     */
    private fun renderCompose() {
        content.addView(label("发送给 ${selectedIds.size} 位好友", 16))
        val selected = friends().filter { it.optLong("id") in selectedIds }
        content.addView(label(selected.joinToString("、") { displayName(it) }, 14))
        val message = ContactsStyle.input(this, "写下你想分享的内容…").apply {
            minLines = 5
            gravity = Gravity.TOP
            setText(broadcastDraft)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { broadcastDraft = s.toString() }
                override fun afterTextChanged(s: Editable?) {}
            })
        }
        content.addView(message, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20); bottomMargin = dp(20) })
        content.addView(ContactsStyle.action(this, "预览并确认", true) {
            val recipients = selectedIds.toList()
            val text = broadcastDraft.trim()
            // Confirmation needs at least one recipient and non-blank trimmed text; otherwise only
            // a toast is shown.
            if (recipients.isEmpty() || text.isBlank()) { toast("请选择好友并填写内容"); return@action }
            val body = column()
            body.addView(label("确认群发", 24)); body.addView(label("将分别发送给 ${recipients.size} 位好友", 15))
            val people = friends().filter { it.optLong("id") in recipients }
            body.addView(label(people.joinToString("、") { displayName(it) }, 14))
            body.addView(label(text, 16).apply { setPadding(0, dp(20), 0, dp(24)) })
            val dialog = sheet(body)
            // Created with an empty action, then given its real listener, which replaces whatever
            // listener the view had.
            val confirm = ContactsStyle.action(this, "确认发送", true) {}
            confirm.setOnClickListener {
                if (sending) return@setOnClickListener
                sending = true
                confirm.isEnabled = false
                confirm.text = "正在发送…"
                scope.launch { sendBroadcast(recipients, text, dialog) }
            }
            body.addView(confirm, LinearLayout.LayoutParams(-1, -2))
        }, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * The whole page is built after the preferences arrive. A retry button calls render(), which
     * cancels this job and starts again.
     */
    private fun renderSettings() {
        pageJob = scope.launch {
            try {
                val n = graph.api.getAccountPreferences().optJSONObject("preferences")
                    ?.optJSONObject("notifications") ?: JSONObject()
                val mute = CheckBox(this@NativeContactsActivity).apply {
                    text = "聊天消息全部静音"
                    isChecked = n.optBoolean("chatMuted")
                }
                val sounds = arrayOf("default", "soft", "bell", "none")
                val merge = Spinner(this@NativeContactsActivity).apply {
                    adapter = ArrayAdapter(this@NativeContactsActivity, android.R.layout.simple_spinner_dropdown_item, sounds)
                    // An unknown or missing sound gives index -1, which coerceAtLeast turns into
                    // 0, the "default" entry.
                    setSelection(sounds.indexOf(n.optString("chatSound", "default")).coerceAtLeast(0))
                }
                content.addView(mute)
                content.addView(merge)
                content.addView(button("账号与手机号设置") { navigate("account") })
                content.addView(button("保存提醒设置") { scope.launch { saveReminderSettings(mute, sounds, merge) } })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                content.addView(label(e.message ?: "读取设置失败", 14))
                content.addView(button("重新加载") { render() })
            }
        }
    }

    /**
     * Acts on the request's friendshipId, not the user id, then reloads the snapshot and redraws
     * the current page.
     */
    private fun decideRequest(p: JSONObject, accept: Boolean) = scope.launch {
        try {
            graph.api.decideFriendRequest(p.optLong("friendshipId"), accept)
            social = graph.api.getSocial()
            render()
        } catch (e: CancellationException) { throw e } catch (e: Exception) { toast(e.message ?: "操作失败") }
    }

    /**
     * The redraw rebuilds the add page, which also clears the search results shown there.
     */
    private fun requestFriend(uid: Long) = scope.launch {
        try {
            graph.api.requestFriend(uid)
            toast("好友申请已发送")
            social = graph.api.getSocial()
            render()
        } catch (e: CancellationException) { throw e } catch (e: Exception) { toast(e.message ?: "申请失败") }
    }

    /**
     * Prefills remark and category; an empty category shows the same default label used in
     * showFriend. Input is capped at 60 and 40 characters.
     */
    private fun editFriend(p: JSONObject) {
        val body = column()
        body.addView(label("备注与分类", 24))
        val remark = ContactsStyle.input(this, "备注").apply { setText(ContactsStyle.value(p, "remark")) }
        val category = ContactsStyle.input(this, "分类").apply {
            setText(ContactsStyle.value(p, "category").ifBlank { "我的好友" })
        }
        remark.isSingleLine = true
        remark.filters = arrayOf(InputFilter.LengthFilter(60))
        category.isSingleLine = true
        category.filters = arrayOf(InputFilter.LengthFilter(40))
        val mute = CheckBox(this).apply { text = "好友消息静音"
            appTextColor { ContactsStyle.ink }
            isChecked = p.optBoolean("muted")
            buttonTintList = ColorStateList.valueOf(ContactsStyle.teal)
        }
        body.addView(label("备注名", 14))
        body.addView(remark)
        body.addView(label("好友分类", 14))
        body.addView(category)
        body.addView(mute)
        val dialog = sheet(body)
        val save = ContactsStyle.action(this, "保存", true) {}
        body.addView(save, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        save.setOnClickListener {
            // Disabled before launching so a second tap cannot start a second save.
            save.isEnabled = false
            scope.launch { saveFriendProfile(p, remark, category, mute, dialog, save) }
        }
    }

    private fun showFriend(p: JSONObject) {
        val body = column()
        body.addView(avatar(p, 76), LinearLayout.LayoutParams(dp(76), dp(76)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(16)
        })
        body.addView(label(displayName(p), 26).apply { gravity = Gravity.CENTER })
        // The username is shown when the friend has no elvozoId.
        val identifier = ContactsStyle.value(p, "elvozoId").ifBlank { ContactsStyle.value(p, "username") }
        body.addView(label("星桥号  $identifier", 13).apply { gravity = Gravity.CENTER })
        val dialog = sheet(body)
        val actions = LinearLayout(this)
        val send = ContactsStyle.action(this, "发消息", true) {}
        send.setOnClickListener {
            // Disabled until openFriendChat finishes, so repeated taps do not open several chats.
            send.isEnabled = false
            scope.launch { openFriendChat(this@NativeContactsActivity, p, dialog, send) }
        }
        actions.addView(send, LinearLayout.LayoutParams(0, -2, 1f))
        actions.addView(button("备注与分类") { dialog.dismiss(); editFriend(p) }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(10) })
        body.addView(actions, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(24); bottomMargin = dp(20) })
        body.addView(divider())
        body.addView(label(
            "好友分类   ${ContactsStyle.value(p, "category").ifBlank { "我的好友" }}",
            14
        ))
        body.addView(button("查看个人资料") {
            dialog.dismiss()
            startActivity(NativeMemberProfileActivity.intent(this, p.optLong("id")))
        })
    }

    /**
     * Wraps body in a rounded, scrollable bottom sheet with a handle and a close button, then
     * shows it and returns the dialog so callers can dismiss it.
     */
    private fun sheet(body: LinearLayout): Dialog {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val sheet = column().apply {
            appBackground { ProfileStyle.shape(AppColors.panel, 28) }
            setPadding(dp(22), dp(12), dp(22), dp(24))
            addView(View(this@NativeContactsActivity).apply {
                appBackground { ProfileStyle.shape(ContactsStyle.line, 4) }
            }, LinearLayout.LayoutParams(dp(34), dp(5)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(6)
            })
            addView(button("关闭") { dialog.dismiss() }, LinearLayout.LayoutParams(-2, dp(48)).apply { gravity = Gravity.END })
            addView(body)
        }
        dialog.setContentView(
            ScrollView(this).apply {
                appBackground { ProfileStyle.shape(AppColors.panel, 28) }
                clipToOutline = true
                addView(sheet)
            }
        )
        dialog.window?.run {
            // A transparent window background lets the rounded sheet corners show, while the dim
            // flag shades the screen behind it.
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply {
                gravity = Gravity.BOTTOM
                dimAmount = 0.22f
                // Slide animation only when system animations are on.
                windowAnimations = if (ValueAnimator.areAnimatorsEnabled())
                    com.elvozo.app.R.style.ContactsSheetAnimation else 0
            }
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        dialog.show()
        // The width and height are set after show(); until then the dialog window is not yet laid
        // out at full width.
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        // Cap the sheet at 85% of the screen height.
        sheet.post {
            // With a display 2000px tall the limit is 1700px. A taller sheet is clamped, and its
            // ScrollView scrolls the rest.
            val limit = (resources.displayMetrics.heightPixels * 0.85f).toInt()
            if (sheet.height > limit) dialog.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                limit
            )
        }
        return dialog
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    private fun divider(indent: Int = 0) = View(this).apply {
        appBackgroundColor { ContactsStyle.line }
        layoutParams = LinearLayout.LayoutParams(-1, dp(1)).apply { leftMargin = indent }
    }
    /**
     * A circular frame whose radius is half its size, holding the name's initial. The initial uses
     * 28 at size 76 and 18 at the default 44. A non-blank avatarUrl starts a download that may
     * cover it.
     */
    private fun avatar(p: JSONObject, size: Int = 44): View {
        val frame = FrameLayout(this).apply {
            appBackground { ProfileStyle.shape(ContactsStyle.soft, size / 2) }
            clipToOutline = true
        }
        val initial = ContactsStyle.text(this, ChatUi.avatarInitial(displayName(p)), if (size > 50) 28 else 18, { ContactsStyle.teal })
            .apply { gravity = Gravity.CENTER; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
        frame.addView(initial, FrameLayout.LayoutParams(-1, -1))
        val avatarUrl = ContactsStyle.value(p, "avatarUrl")
        if (avatarUrl.isNotBlank()) scope.launch { loadAvatar(frame, initial, avatarUrl) }
        return frame
    }

    /**
     * Downloads the avatar and lays it over the initial, which stays when the load fails.
     */
    private suspend fun loadAvatar(frame: FrameLayout, initial: TextView, url: String) {
        val bitmap = try {
            // The download and decode run on the IO dispatcher. The result is null when the
            // response failed or the bytes do not decode.
            withContext(Dispatchers.IO) {
                graph.api.download(url).use { response ->
                    response.body?.bytes()?.takeIf { response.isSuccessful }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return
        // The initial is hidden only once a bitmap exists, so it stays visible during the load.
        initial.visibility = View.GONE
        frame.addView(ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageBitmap(bitmap)
        }, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Avatar plus a weighted name. Callers append trailing widgets such as buttons, chevrons or
     * checkboxes.
     */
    private fun personRow(p: JSONObject): LinearLayout = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(74)
        setPadding(dp(4), dp(12), dp(4), dp(12))
        addView(avatar(p), LinearLayout.LayoutParams(dp(44), dp(44)).apply { rightMargin = dp(14) })
        addView(label(displayName(p), 17), LinearLayout.LayoutParams(0, -2, 1f))
    }

    private fun shortcut(text: String, icon: String, badge: String = "", action: () -> Unit): View = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(68)
        ContactsStyle.press(this)
        addView(
            FrameLayout(context).apply {
                appBackground { ProfileStyle.shape(ContactsStyle.soft, 11) }
                addView(
                    ProfileGlyph(context, icon) { ContactsStyle.teal },
                    FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER)
                )
            },
            LinearLayout.LayoutParams(dp(36), dp(36)).apply { rightMargin = dp(14) }
        )
        addView(label(text, 17), LinearLayout.LayoutParams(0, -2, 1f))
        // An empty badge draws nothing, so zero requests show no count.
        if (badge.isNotEmpty()) {
            addView(
                ContactsStyle.text(context, badge, 12, { Color.WHITE })
                    .apply {
                        gravity = Gravity.CENTER
                        setPadding(dp(7), dp(3), dp(7), dp(3))
                        appBackground { ProfileStyle.shape(0xFFD93246.toInt(), 12) }
                    },
                LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(10) }
            )
        }
        addView(
            ProfileGlyph(context, "next") { ContactsStyle.muted },
            LinearLayout.LayoutParams(dp(17), dp(17))
        )
        setOnClickListener { action() }
    }

    /**
     * Sizes below 15 use muted colour at weight 500, and larger sizes use ink at 600. Size 14 is
     * muted and 16 is ink.
     */
    private fun label(text: String, size: Int) = ContactsStyle.text(
        this,
        text,
        size,
        { if (size < 15) ContactsStyle.muted else ContactsStyle.ink },
        if (size < 15) 500 else 600
    ).apply {
        setPadding(0, dp(6), dp(6), dp(6))
    }

    private fun button(
        text: String,
        action: () -> Unit
    ) = ContactsStyle.action(this, text) { action() }

    /**
     * Builders for the two non-default start pages; any other launch opens the friend list.
     */
    companion object {
        fun settingsIntent(context: Context) =
            Intent(context, NativeContactsActivity::class.java)
                .putExtra("contacts_page", "settings")

        fun accountIntent(context: Context) =
            Intent(context, NativeContactsActivity::class.java)
                .putExtra("contacts_page", "account")
    }

    internal fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
