/*
 * Group detail of one group conversation (extra conversation_id): members with their roles and
 * mutes, inviting friends, the announcement, the group's settings for its owner and admins (title,
 * member list visibility, member nicknames, member contact, join approval, anti-flood, mute-all),
 * the member's own nickname and notify mode, and leaving or dissolving the group. load() reads the
 * detail and draws the page from it; every change goes through one of the group helpers beside
 * this file and then loads again.
 */
package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.OperatingChatSession
import com.elvozo.app.chat.OperatingChatSessions
import com.elvozo.app.chat.net.OperatingIdentity
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackgroundColor
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

class NativeGroupDetailActivity : ComponentActivity() {
    internal val graph: OperatingChatSession by lazy { OperatingChatSessions.forActivity(this) }
    internal var conversationId = 0L
    private var detail: NativeGroupDetailData? = null
    private lateinit var content: LinearLayout
    private lateinit var title: TextView

    override fun startActivity(intent: Intent) {
        super.startActivity(OperatingIdentity.inherit(this, intent))
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        ChatGraph.ensure(this)
        conversationId = intent.getLongExtra(EXTRA_CONVERSATION, 0L)
        val root = column().apply { appBackgroundColor { AppColors.panel } }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(FrameLayout(context).apply {
                contentDescription = "返回"
                ContactsStyle.press(this)
                addView(ProfileGlyph(context, "back") { ContactsStyle.teal }, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER))
                setOnClickListener { finish() }
            }, LinearLayout.LayoutParams(dp(52), dp(52)))
            title = label("群详情", 17)
            addView(title, LinearLayout.LayoutParams(0, -2, 1f))
        })
        content = column().apply { setPadding(dp(20), dp(8), dp(20), dp(28)) }
        root.addView(ScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        if (conversationId <= 0L) { content.addView(label("无法打开群详情：会话编号无效", 14)); return }
        load()
    }

    internal fun load() {
        lifecycleScope.launch {
            try {
                render(NativeGroupDetailData.fromJson(graph.api.getConversationDetail(conversationId)))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                content.removeAllViews()
                content.addView(label(errorText(e), 14))
                content.addView(ContactsStyle.action(this@NativeGroupDetailActivity, "重新加载") { load() })
            }
        }
    }

    internal fun errorText(e: Exception): String = e.message?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"

    /** Runs one change, then loads again; a failure shows its message. */
    private fun change(done: String, operation: suspend () -> Unit) {
        lifecycleScope.launch {
            try {
                runManagement(operation)
                Toast.makeText(this@NativeGroupDetailActivity, done, Toast.LENGTH_SHORT).show()
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@NativeGroupDetailActivity, errorText(e), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun render(d: NativeGroupDetailData) {
        detail = d
        title.text = "${d.title}（${d.memberCount}）"
        content.removeAllViews()
        val owner = d.memberRole == "owner"
        section("群成员")
        if (!d.canViewMembers) content.addView(label("群主已设置成员列表仅管理员可见", 13))
        d.members.forEach { m ->
            val role = when (m.role) { "owner" -> "  群主"; "admin" -> "  管理员"; else -> "" }
            content.addView(label(m.label + role + if (m.isMuted) "  已禁言" else "", 15).apply {
                if (d.canManage && m.role != "owner" && (owner || m.role != "admin")) {
                    ContactsStyle.press(this)
                    setOnClickListener { manageMember(m, owner) }
                }
            })
        }
        content.addView(button("邀请好友") { pickFriends(d) })

        section("群公告")
        content.addView(label(d.announcement.ifBlank { "暂无群公告" }, 15))
        if (d.announcementConfirmRequired && !d.announcementConfirmed) content.addView(button("确认公告") {
            change("已确认公告") { check(confirmAnnouncementOk()) { "公告确认失败" } }
        })
        if (d.canManage) {
            val text = input("填写群公告", d.announcement).apply { minLines = 3 }
            val confirm = CheckBox(this).apply { this.text = "需要成员确认" }
            content.addView(text); content.addView(confirm)
            content.addView(button("发布公告") {
                change("群公告已更新") { graph.api.updateAnnouncement(conversationId, text.text.toString().trim(), null, null, confirm.isChecked) }
            })
        }

        section("我在本群")
        val nickname = input("我的群昵称", d.nickname)
        content.addView(nickname)
        content.addView(button("保存群昵称") { change("群昵称已保存") { updateNickname(nickname.text.toString().trim()) } })
        content.addView(button("消息提醒") {
            val modes = arrayOf("all", "mentions", "none")
            val labels = arrayOf<CharSequence>("接收全部消息", "仅@我时提醒", "消息免打扰")
            AlertDialog.Builder(this).setTitle("消息提醒")
                .setSingleChoiceItems(labels, modes.indexOf(d.notifyMode)) { dialog, which ->
                    dialog.dismiss()
                    lifecycleScope.launch { updateNotifyMode(modes[which], labels, which) }
                }.show()
        })

        if (d.canManage) {
            section("群管理")
            val name = input("群名称", d.title)
            content.addView(name)
            content.addView(button("保存群名称") { change("群名称已保存") { updateTitle(name.text.toString().trim()) } })
            if (d.canSetMemberListVisibility) toggle("成员列表对所有成员可见", d.memberListVisibleToAll) { updateMemberListVisibility(it) }
            toggle("显示成员群昵称", d.showMemberNicknames) { updateMemberNicknameVisibility(it) }
            toggle("禁止成员互相添加好友", d.memberContactRestricted) { updateContactRestriction(it) }
            toggle("入群需要审批", d.joinApprovalRequired) { setJoinApprovalRequired(it) }
            content.addView(label("防刷屏：${if (d.antiFloodWindowSeconds > 0) "${d.antiFloodWindowSeconds} 秒内最多 ${d.antiFloodMaxMessages} 条" else "未开启"}", 14))
            val window = input("时间窗口（秒）", d.antiFloodWindowSeconds.takeIf { it > 0 }?.toString().orEmpty(), true)
            val max = input("最多消息条数", d.antiFloodMaxMessages.takeIf { it > 0 }?.toString().orEmpty(), true)
            content.addView(window); content.addView(max)
            content.addView(button("保存防刷屏") {
                change("防刷屏已保存") { updateAntiFlood(window.text.toString().toIntOrNull() ?: 0, max.text.toString().toIntOrNull() ?: 0) }
            })
            if (d.antiFloodWindowSeconds > 0) content.addView(button("关闭防刷屏") { change("防刷屏已关闭") { clearAntiFlood() } })
            if (d.muteAll) content.addView(button("解除全员禁言") { change("已解除全员禁言") { confirmUnmuteAll() } })
        }

        content.addView(button(if (owner) "解散群聊" else "退出群聊") {
            AlertDialog.Builder(this).setMessage(if (owner) "解散后所有成员将无法继续在本群聊天。" else "退出后将不再接收本群消息。")
                .setNegativeButton("取消", null)
                .setPositiveButton(if (owner) "解散" else "退出") { _, _ -> groupLifecycleButton(owner) }
                .show()
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(28) })
    }

    private fun manageMember(m: NativeGroupMember, owner: Boolean) {
        val actions = buildList {
            if (owner) add((if (m.role == "admin") "取消管理员" else "设为管理员") to suspend {
                graph.api.updateConversationMember(conversationId, m.userId, memberRole = if (m.role == "admin") "member" else "admin")
                Unit
            })
            add((if (m.isMuted) "解除禁言" else "禁言1小时") to suspend {
                graph.api.updateConversationMember(conversationId, m.userId,
                    mutedUntil = if (m.isMuted) null else LocalDateTime.now().plusHours(1).withNano(0).toString(), mutedUntilProvided = true)
                Unit
            })
            add("移出群聊" to suspend { confirmRemoveMember(m) })
        }
        AlertDialog.Builder(this).setTitle(m.label)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> change("已完成：${actions[which].first}", actions[which].second) }
            .show()
    }

    private fun pickFriends(d: NativeGroupDetailData) {
        lifecycleScope.launch {
            val friends = try {
                fetchSocial().optJSONArray("friends")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
                    .filter { f -> d.members.none { it.userId == f.optLong("id") } }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@NativeGroupDetailActivity, errorText(e), Toast.LENGTH_LONG).show(); return@launch
            }
            if (friends.isEmpty()) { Toast.makeText(this@NativeGroupDetailActivity, "没有可邀请的好友", Toast.LENGTH_SHORT).show(); return@launch }
            val selected = LinkedHashSet<Long>()
            AlertDialog.Builder(this@NativeGroupDetailActivity).setTitle("邀请好友")
                .setMultiChoiceItems(friends.map { ContactsStyle.name(it) }.toTypedArray(), null) { _, which, checked ->
                    val id = friends[which].optLong("id")
                    if (checked) selected += id else selected -= id
                }
                .setNegativeButton("取消", null)
                .setPositiveButton("邀请") { _, _ -> if (selected.isNotEmpty()) lifecycleScope.launch { inviteFriends(selected) } }
                .show()
        }
    }

    private fun toggle(text: String, checked: Boolean, save: suspend (Boolean) -> Any?) {
        content.addView(Switch(this).apply {
            this.text = text
            isChecked = checked
            minimumHeight = dp(48)
            setOnCheckedChangeListener { _, value -> change("已保存：$text") { save(value) } }
        })
    }

    private fun section(text: String) = content.addView(ContactsStyle.text(this, text, 13, { ContactsStyle.muted }).apply {
        setPadding(0, dp(22), 0, dp(8))
    })

    private fun input(hint: String, value: String, number: Boolean = false) = ContactsStyle.input(this, hint).apply {
        setText(value)
        if (number) inputType = InputType.TYPE_CLASS_NUMBER
    }

    private fun button(text: String, action: () -> Unit) = ContactsStyle.action(this, text) { action() }
    private fun label(text: String, size: Int) = ContactsStyle.text(this, text, size).apply { setPadding(0, dp(6), 0, dp(6)) }
    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    private fun dp(value: Int) = ChatUi.dp(value)

    companion object {
        private const val EXTRA_CONVERSATION = "conversation_id"

        fun intent(context: Context, conversationId: Long): Intent =
            Intent(context, NativeGroupDetailActivity::class.java).putExtra(EXTRA_CONVERSATION, conversationId)
    }
}
