/*
 * The home screen: the conversation list of the operating identity (AI entry, rows of the features
 * NativeFeatureCatalog lists, then the conversations grouped by peer), a search bar over conversations
 * and friends, the friend-request badge, per-row actions (pin, notify mode, dismiss a group), the
 * operating-identity switch and logout; it asks for the notification permission. The tab extra of intentForTab
 * picks the page.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvozo.app.MainActivity
import com.elvozo.app.R
import com.elvozo.app.chat.OperatingChatSession
import com.elvozo.app.chat.OperatingChatSessions
import com.elvozo.app.chat.data.ChatConversationGroup
import com.elvozo.app.chat.data.ConversationEntity
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.OperatingIdentity
import com.elvozo.app.chat.ui.adapter.ConversationAdapter
import com.elvozo.app.chat.ui.adapter.ConversationListSnapshot
import com.elvozo.app.chat.ui.widget.ConversationAvatarLoader
import com.elvozo.app.nativeapp.NativeFeatureCatalog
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
import org.json.JSONObject

class ConversationListActivity : Activity(), ConversationAdapter.Host {
    val graph: OperatingChatSession by lazy { OperatingChatSessions.forActivity(this) }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var chatGroups: List<ChatConversationGroup> = emptyList()
    lateinit var searchBar: View
    private lateinit var searchInput: EditText
    private lateinit var friendResults: LinearLayout
    private lateinit var requestBadge: TextView
    private lateinit var identityName: TextView
    private lateinit var emptyView: TextView
    private lateinit var adapter: ConversationAdapter
    private var searchJob: Job? = null
    /** Avatar URLs found for conversations that came without one, by conversation id. */
    private val peerAvatars = HashMap<Long, String>()
    private val features: List<ConversationAdapter.FeatureEntry> =
        NativeFeatureCatalog.entriesFor(AuthStore.snapshot().lotteryVersion)
            .map { ConversationAdapter.FeatureEntry(it.key, it.title, it.description) }

    private fun dp(v: Int) = ChatUi.dp(v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setTag(R.id.home_brand_status_bar, true)
        adapter = ConversationAdapter(ConversationAvatarLoader(this, scope), scope, this)
        val chatPage = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(header(), LinearLayout.LayoutParams(-1, -2))
            searchBar = searchBar()
            addView(searchBar, LinearLayout.LayoutParams(-1, -2))
            friendResults = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
            addView(friendResults, LinearLayout.LayoutParams(-1, -2))
            emptyView = TextView(context).apply {
                setText(R.string.chat_empty_conversations); gravity = Gravity.CENTER; visibility = View.GONE
                setPadding(0, dp(24), 0, dp(24)); appTextColor { AppColors.muted }
            }
            addView(emptyView, LinearLayout.LayoutParams(-1, -2))
            addView(RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = this@ConversationListActivity.adapter
            }, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        val storePage = NativeStorePanel(this, scope, 0L).also { it.loadStores() }
        setContentView(tabHost(listOf(Triple("chat", "交流", chatPage), Triple("store", "店主工作台", storePage), Triple("mine", "我的", minePage())), intent.getStringExtra("tab")))
        OperatingIdentity.resolveName(this, scope, graph.identityId) { identityName.text = it }
        scope.launch { graph.repo.events.collect(RepositoryEventCollector(this@ConversationListActivity)) }
        scope.launch { graph.repo.observeChatGroups().collect(ConversationGroupsCollector(this@ConversationListActivity)) }
        scope.launch { graph.repo.refreshConversations() }
        refreshFriendRequestBadge()
        ChatPermissions.ensurePostNotifications(this)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The pages by the tab names intentForTab takes, the one asked for shown (else the first); the
     * tab bar appears once there is more than one page.
     */
    private fun tabHost(pages: List<Triple<String, String, View>>, selected: String?): View {
        val bar = LinearLayout(this).apply { appBackgroundColor { AppColors.panel } }
        fun select(name: String) = pages.forEachIndexed { i, (tab, _, page) ->
            page.visibility = if (tab == name) View.VISIBLE else View.GONE
            (bar.getChildAt(i) as TextView).appTextColor { if (tab == name) AppColors.accent else AppColors.muted }
        }
        pages.forEach { (tab, label, _) ->
            bar.addView(TextView(this).apply {
                text = label; gravity = Gravity.CENTER; minHeight = dp(52)
                setOnClickListener { select(tab) }
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        select(pages.firstOrNull { it.first == selected }?.first ?: pages.first().first)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor { AppColors.page }
            pages.forEach { addView(it.third, LinearLayout.LayoutParams(-1, 0, 1f)) }
            if (pages.size > 1) addView(bar, LinearLayout.LayoutParams(-1, -2))
        }
    }

    private fun header() = LinearLayout(this).apply {
        id = R.id.home_chat_header
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(8), dp(4), dp(8))
        appBackgroundColor { AppColors.primary }
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                setText(R.string.chat_title_conversations); textSize = 18f; typeface = Typeface.DEFAULT_BOLD
                appTextColor { AppColors.onPrimary }
            })
            identityName = TextView(context).apply {
                textSize = 12f; appTextColor { AppColors.onPrimary }; contentDescription = "切换运营身份"
                setOnClickListener { switchIdentity() }
            }
            addView(identityName)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        requestBadge = TextView(context).apply {
            textSize = 12f; visibility = View.GONE; setPadding(dp(6), 0, dp(6), 0)
            setBackgroundResource(R.drawable.chat_badge_circle); appTextColor { AppColors.onPrimary }
            setOnClickListener { startActivity(OperatingIdentity.inherit(this@ConversationListActivity, Intent(context, NativeContactsActivity::class.java))) }
        }
        addView(requestBadge)
        addView(headerAction("搜索") { toggleSearch() })
        addView(headerAction("更多") { showMenu() })
    }

    /**
     * The "mine" page: the account name with its identity badges (from the account center), then my profile (the
     * own profile; the account's own id opens the account page), the contacts (the page the request badge opens), the
     * contacts' reminder settings, About and Update.
     */
    private fun minePage(): View {
        val name = NativeMineNameRow(this).apply { setPadding(dp(16), dp(24), dp(16), dp(24)); bindName(graph.displayName.orEmpty()) }
        scope.launch {
            try {
                val account = graph.api.call("/api/business/account/account-center") as JSONObject
                account.optJSONObject("user")?.optString("displayName")?.takeIf { it.isNotBlank() }?.let(name::bindName)
                name.bindBadges(NativeMineIdentityData.badges(account))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@ConversationListActivity, e.message ?: "账户信息读取失败", Toast.LENGTH_SHORT).show()
            }
        }
        val entries = listOf(
            getString(R.string.chat_my_profile) to NativeMemberProfileActivity.intent(this, graph.userId),
            "通讯录" to Intent(this, NativeContactsActivity::class.java),
            "提醒设置" to NativeContactsActivity.settingsIntent(this),
            "关于彩枢汇" to Intent(this, NativeAboutActivity::class.java),
            "检查更新" to NativeAppUpdateActivity.intent(this),
        )
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor { AppColors.page }
            addView(name, LinearLayout.LayoutParams(-1, -2))
            entries.forEach { (label, target) ->
                addView(ContactsStyle.text(context, label, 15).apply {
                    setPadding(dp(16), dp(16), dp(16), dp(16)); appBackgroundColor { AppColors.panel }
                    setOnClickListener { startActivity(OperatingIdentity.inherit(this@ConversationListActivity, target)) }
                }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = 1 })
            }
        }
    }

    private fun headerAction(label: String, action: () -> Unit) = TextView(this).apply {
        text = label; textSize = 15f; gravity = Gravity.CENTER; minWidth = dp(48); minHeight = dp(48)
        setPadding(dp(8), 0, dp(8), 0); appTextColor { AppColors.onPrimary }
        setOnClickListener { action() }
    }

    private fun searchBar(): View {
        searchInput = EditText(this).apply {
            hint = "搜索会话和好友"; isSingleLine = true; appTextColor { AppColors.text }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    submitSearchResults()
                    loadSearchFriends()
                }
            })
        }
        return LinearLayout(this).apply {
            visibility = View.GONE
            setPadding(dp(12), dp(4), dp(12), dp(4))
            appBackgroundColor { AppColors.panel }
            addView(searchInput, LinearLayout.LayoutParams(-1, -2))
        }
    }

    private fun query(): String = if (searchBar.visibility == View.VISIBLE) searchInput.text.toString() else ""

    private fun toggleSearch() {
        val open = searchBar.visibility != View.VISIBLE
        searchBar.visibility = if (open) View.VISIBLE else View.GONE
        if (!open) searchInput.setText("")
        submitSearchResults()
        loadSearchFriends()
    }

    /** Shows the groups' merged rows that match the search text (all of them when it is blank). */
    fun submitSearchResults() {
        val rows = chatGroups.map { group ->
            group.summary().let { row -> peerAvatars[row.id]?.let { row.copy(otherUserAvatarUrl = it) } ?: row }
        }
        val snapshot = ConversationListSnapshot.create(rows, query(), features)
        adapter.submit(snapshot)
        emptyView.visibility = if (snapshot.conversations.isEmpty()) View.VISIBLE else View.GONE
        if (query().isNotBlank() && snapshot.conversations.isEmpty()) emptyView.text = "没有匹配的会话"
        else emptyView.setText(R.string.chat_empty_conversations)
    }

    /** Looks up a peer's profile avatar for a conversation that has none, and redraws its row. */
    fun resolvePeerAvatar(cid: Long, userId: Long) {
        if (userId <= 0L || cid in peerAvatars) return
        scope.launch {
            try {
                val profile = graph.api.getMemberProfile(userId)
                val url = OperatingIdentity.avatarUrl((profile.optJSONObject("user") ?: profile).opt("avatarUrl")) ?: return@launch
                peerAvatars[cid] = url
                submitSearchResults()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                peerAvatars[cid] = ""
            }
        }
    }

    /** Counts the incoming friend requests on the header badge. */
    fun refreshFriendRequestBadge() {
        scope.launch {
            try {
                val count = graph.api.getSocial().optJSONArray("incomingRequests")?.length() ?: 0
                requestBadge.text = "新的朋友 $count"
                requestBadge.visibility = if (count > 0) View.VISIBLE else View.GONE
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                requestBadge.visibility = View.GONE
            }
        }
    }

    /** Lists the friends that match the search text under the search bar; tapping one opens the chat. */
    fun loadSearchFriends() {
        searchJob?.cancel()
        friendResults.removeAllViews()
        val query = query().trim()
        friendResults.visibility = View.GONE
        if (query.isEmpty()) return
        searchJob = scope.launch {
            try {
                val friends = graph.api.getSocial().optJSONArray("friends")
                val matches = (0 until (friends?.length() ?: 0)).mapNotNull { friends?.optJSONObject(it) }
                    .filter { ContactsStyle.matches(it, query) }
                matches.forEach { friendResults.addView(friendRow(it)) }
                friendResults.visibility = if (matches.isEmpty()) View.GONE else View.VISIBLE
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@ConversationListActivity, "好友搜索失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun friendRow(friend: JSONObject) = ContactsStyle.text(this, "好友：" + ContactsStyle.name(friend), 15).apply {
        setPadding(dp(16), dp(12), dp(16), dp(12))
        appBackgroundColor { AppColors.panel }
        setOnClickListener {
            scope.launch {
                try {
                    val cid = graph.repo.resolveConversationId(friend.optLong("id"), "direct")
                    if (cid > 0) startActivity(OperatingIdentity.inherit(this@ConversationListActivity, ChatActivity.intent(this@ConversationListActivity, cid)))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Toast.makeText(this@ConversationListActivity, e.message ?: "打开聊天失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onAiClick() = openFeature("ai")

    override fun onFeatureClick(entry: ConversationAdapter.FeatureEntry) = openFeature(entry.key)

    private fun openFeature(key: String) {
        if (!MainActivity.requestFeature(this, key)) Toast.makeText(this, R.string.chat_coming_soon, Toast.LENGTH_SHORT).show()
    }

    private fun groupOf(row: ConversationEntity): ChatConversationGroup? = chatGroups.firstOrNull { it.primary.id == row.id }

    override fun onConversationClick(conversation: ConversationEntity) {
        val target = groupOf(conversation)?.preferred ?: conversation
        startActivity(OperatingIdentity.inherit(this, ChatActivity.intent(this, target.id)))
    }

    /** Pin and notify mode for every row; a group that was dissolved (archived) can also be deleted. */
    override fun onConversationLongClick(conversation: ConversationEntity) {
        val target = groupOf(conversation)?.preferred ?: conversation
        scope.launch {
            val archived = target.type == "group" &&
                graph.repo.convDao.localState(AuthStore.userId(), graph.identityId, target.id)?.archived == true
            val actions = mutableListOf<Pair<String, () -> Unit>>(
                (if (conversation.pinned) "取消置顶" else "置顶聊天") to { setPinned(target, !conversation.pinned) },
                "消息提醒" to { chooseNotifyMode(target) },
            )
            if (archived) actions += getString(R.string.chat_delete_conversation) to { confirmDismiss(target) }
            AlertDialog.Builder(this@ConversationListActivity).setTitle(conversation.title)
                .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
                .show()
        }
    }

    private fun setPinned(entity: ConversationEntity, pinned: Boolean) {
        scope.launch {
            try {
                graph.repo.updateMySettings(entity.id, pinned, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@ConversationListActivity, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun chooseNotifyMode(entity: ConversationEntity) {
        val modes = arrayOf<CharSequence>("全部提醒", "仅@我时提醒", "消息免打扰")
        val keys = arrayOf("all", "mentions", "none")
        AlertDialog.Builder(this).setTitle("消息提醒")
            .setSingleChoiceItems(modes, keys.indexOf(entity.notifyMode)) { dialog, which ->
                dialog.dismiss()
                scope.launch { setNotifyMode(entity, keys[which], modes, which) }
            }
            .show()
    }

    private fun confirmDismiss(entity: ConversationEntity) {
        AlertDialog.Builder(this).setMessage(R.string.chat_delete_conversation_confirm)
            .setPositiveButton(R.string.chat_delete_conversation) { _, _ -> scope.launch { DismissGroupAction(this@ConversationListActivity, entity).execute() } }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showMenu() {
        val actions = listOf<Pair<String, () -> Unit>>(
            "切换运营身份" to { switchIdentity() },
            getString(R.string.chat_logout) to { confirmLogout() },
        )
        AlertDialog.Builder(this).setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }.show()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this).setMessage(R.string.chat_logout_confirm)
            .setPositiveButton(R.string.chat_logout) { _, _ -> scope.launch { LogoutAction(this@ConversationListActivity).execute() } }
            .setNegativeButton("取消", null)
            .show()
    }

    /** Reads the identities the account may act as and reopens this screen under the one chosen. */
    private fun switchIdentity() {
        scope.launch {
            try {
                val options = OperatingIdentity.options(OperatingIdentity.refresh(this@ConversationListActivity))
                if (options.isEmpty()) {
                    Toast.makeText(this@ConversationListActivity, "当前账号没有可切换的运营身份", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                OperatingIdentity.choose(this@ConversationListActivity, options, graph.identityId) { id ->
                    OperatingIdentity.rememberSelection(this@ConversationListActivity, id)
                    startActivity(Intent(this@ConversationListActivity, ConversationListActivity::class.java)
                        .putExtra(OperatingIdentity.EXTRA, id))
                    finish()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@ConversationListActivity, e.message ?: "身份授权读取失败", Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        fun intentForTab(activity: Activity, tab: String): Intent =
            Intent(activity, ConversationListActivity::class.java).putExtra("tab", tab)
    }
}
