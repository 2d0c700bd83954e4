/*
 * Rows of the conversation list, in ConversationListSnapshot's order: the AI entry, the feature
 * entries, then the conversations (group avatar, title, preview, time, unread badge, @ mark, muted
 * mark, pinned shade). submit applies the snapshot's diff.
 */
package com.elvozo.app.chat.ui.adapter

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvozo.app.R
import com.elvozo.app.chat.data.ConversationEntity
import com.elvozo.app.chat.ui.ChatUi
import com.elvozo.app.chat.ui.widget.ConversationAvatarData
import com.elvozo.app.chat.ui.widget.ConversationAvatarLoader
import com.elvozo.app.chat.ui.widget.ConversationAvatarView
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appTextColor
import kotlinx.coroutines.CoroutineScope

/**
 * Binds every row kind through one holder layout: position 0 is the AI row, positions 1 to
 * features.size are feature rows, and the rest are conversations.
 */
class ConversationAdapter(
    private val loader: ConversationAvatarLoader,
    private val scope: CoroutineScope,
    private val host: Host,
) : RecyclerView.Adapter<ConversationAdapter.Holder>() {
    /** A feature row; [key] is its NativeFeatureCatalog key. */
    data class FeatureEntry(val key: String, val title: String, val detail: String)

    /**
     * Only conversation rows report long clicks; the AI and feature rows report plain clicks only.
     */
    interface Host {
        fun onAiClick()
        fun onFeatureClick(entry: FeatureEntry)
        fun onConversationClick(conversation: ConversationEntity)
        fun onConversationLongClick(conversation: ConversationEntity)
    }

    /**
     * The avatar and icon share the leading 48 dp slot, and each bind shows exactly one of them.
     */
    class Holder(
        val root: LinearLayout,
        val avatar: ConversationAvatarView,
        val icon: TextView,
        val title: TextView,
        val time: TextView,
        val preview: TextView,
        val badge: TextView,
        val muted: ImageView,
    ) : RecyclerView.ViewHolder(root)

    /**
     * The initial snapshot has no features and no conversations, so the list shows only the AI
     * row.
     */
    var snapshot: ConversationListSnapshot = ConversationListSnapshot.create(emptyList())
        private set

    /**
     * The diff must be taken against the old snapshot, and snapshot must already hold next before
     * dispatch, because the rebinds that dispatch triggers read it.
     */
    fun submit(next: ConversationListSnapshot) {
        val diff = snapshot.diffTo(next)
        snapshot = next
        diff.dispatchUpdatesTo(this)
    }

    /**
     * The extra one is the AI row; for example, 2 features and 5 conversations give 8 rows.
     */
    override fun getItemCount(): Int = 1 + snapshot.features.size + snapshot.conversations.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val ctx = parent.context
        fun dp(v: Int) = ChatUi.dp(v)
        // Every label is single-line and cut with an ellipsis at the end; its colour is passed as
        // a lambda to appTextColor.
        fun label(size: Float, color: () -> Int) = TextView(ctx).apply {
            textSize = size; maxLines = 1; ellipsize = TextUtils.TruncateAt.END; appTextColor(color)
        }
        val avatar = ConversationAvatarView(ctx)
        val icon = label(18f) { AppColors.onPrimary }.apply { gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD }
        val title = label(16f) { AppColors.text }.apply { typeface = Typeface.DEFAULT_BOLD }
        val time = label(12f) { AppColors.muted }
        val preview = label(13f) { AppColors.muted }
        // The minimum width and the 18 dp height set below keep a one-digit count round on its
        // circle background.
        val badge = label(11f) { AppColors.onPrimary }.apply {
            gravity = Gravity.CENTER; minWidth = dp(18); setPadding(dp(5), 0, dp(5), 0)
            setBackgroundResource(R.drawable.chat_badge_circle)
        }
        val muted = ImageView(ctx).apply { setImageResource(R.drawable.chat_list_muted); contentDescription = "消息免打扰" }
        val root = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(10))
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(avatar, LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(icon, LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, 0, 0)
                addView(LinearLayout(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(time)
                })
                addView(LinearLayout(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, dp(4), 0, 0)
                    addView(preview, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(muted, LinearLayout.LayoutParams(dp(16), dp(16)))
                    addView(badge, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(18)).apply { marginStart = dp(6) })
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        return Holder(root, avatar, icon, title, time, preview, badge, muted)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val features = snapshot.features
        // Holders are recycled and only conversation rows set a long-click listener, so it is
        // cleared first; otherwise an entry row could keep an old conversation's listener.
        holder.root.setOnLongClickListener(null)
        when {
            position == 0 -> bindEntry(holder, "AI", "AI助手", "问答、工具与推荐") { host.onAiClick() }
            // With 2 features, positions 1 and 2 map to features[0] and features[1], and position
            // 3 maps to conversations[3 - 1 - 2], which is conversations[0].
            position <= features.size -> features[position - 1].let { entry ->
                bindEntry(holder, ChatUi.avatarInitial(entry.title), entry.title, entry.detail) { host.onFeatureClick(entry) }
            }
            else -> bindConversation(holder, snapshot.conversations[position - 1 - features.size])
        }
    }

    /**
     * Payloads are ignored; every partial update becomes a full rebind.
     */
    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) = onBindViewHolder(holder, position)

    private fun bindEntry(holder: Holder, initial: String, title: String, detail: String, click: () -> Unit) {
        // The avatar is cleared so a holder recycled from a conversation row stops showing that
        // conversation's avatar.
        holder.avatar.clear()
        holder.avatar.visibility = View.GONE
        holder.icon.visibility = View.VISIBLE
        holder.icon.text = initial
        // The icon colour comes from the title's hash, so one title always gets the same colour.
        holder.icon.appBackground { ChatUi.avatarBg(title.hashCode().toLong()) }
        holder.title.text = title
        holder.preview.text = detail
        // Time, badge and muted mark are reset because a recycled conversation row may have set
        // them.
        holder.time.text = ""
        holder.badge.visibility = View.GONE
        holder.muted.visibility = View.GONE
        holder.root.appBackgroundColor { AppColors.panel }
        holder.root.contentDescription = title
        holder.root.setOnClickListener { click() }
    }

    private fun bindConversation(holder: Holder, c: ConversationEntity) {
        holder.icon.visibility = View.GONE
        holder.avatar.visibility = View.VISIBLE
        // The main public conversation gets a fixed avatar by id; any other conversation draws its
        // members' images through the shared loader in the adapter's scope.
        if (ConversationAvatarData.isMainPublic(c)) holder.avatar.bindMainPublic(c.id)
        else holder.avatar.bind(ConversationAvatarData.members(c), loader, scope)
        holder.title.text = c.title
        holder.preview.text = (if (c.mentionUnread) "[有人@我] " else "") + c.lastMessagePreview.orEmpty()
        // A conversation with no last message shows its update time instead.
        holder.time.text = ChatUi.timeList(c.lastMessageAt ?: c.updatedAt)
        holder.badge.visibility = if (c.unreadCount > 0) View.VISIBLE else View.GONE
        // Counts above 99 read "99+", e.g. 150. The text is set even while the badge is hidden.
        holder.badge.text = if (c.unreadCount > 99) "99+" else c.unreadCount.toString()
        // Any notifyMode other than "all", null included, shows the muted mark.
        holder.muted.visibility = if (c.notifyMode == "all") View.GONE else View.VISIBLE
        // Pinned rows are shaded with the wash colour and others with the panel colour, so a
        // recycled holder always gets the right shade.
        holder.root.appBackground { GradientDrawable().apply { setColor(if (c.pinned) AppColors.wash else AppColors.panel) } }
        holder.root.contentDescription = c.title
        holder.root.setOnClickListener { host.onConversationClick(c) }
        // Returning true consumes the long press, so no click follows it.
        holder.root.setOnLongClickListener { host.onConversationLongClick(c); true }
    }
}
